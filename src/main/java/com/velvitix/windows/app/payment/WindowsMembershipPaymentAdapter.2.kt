package com.velvitix.windows.app.payment

import com.velvitix.windows.app.analytics.WindowsPurchaseAnalyticsEvent
import com.velvitix.windows.app.network.payment.WindowsVipPlan
import com.velvitix.windows.app.network.payment.WindowsWechatQrPaymentStatus
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import java.util.Locale

internal fun resolveWindowsPaymentRuntimeRoots(
    baseDirectories: WindowsAppDirectories,
    environment: WindowsRuntimeEnvironment,
): WindowsPaymentRuntimeRoots {
    // Device identity uses the shared root for every environment, while sessions get the
    // environment's own directory.
    val environmentDirectories = baseDirectories.forEnvironment(environment)
    return WindowsPaymentRuntimeRoots(
        deviceIdentityRoot = baseDirectories.root,
        sessionRoot = environmentDirectories.root,
    )
}

internal fun WindowsVipPlan.visibleOriginalPriceText(): String? {
    val discount = uiConfig?.get("discount") as? Map<*, *> ?: return null
    val shouldShow = discount["shouldShow"] as? Boolean ?: false
    if (!shouldShow) {
        return null
    }
    val original = discount["originalPrice"]?.let { it as? String }?.trim() ?: return null
    return original.takeIf { it.isNotEmpty() }
}

internal fun WindowsVipPlan.visibleDiscountText(): String? {
    val discount = uiConfig?.get("discount") as? Map<*, *> ?: return null
    if (discount["shouldShow"] as? Boolean != true) {
        return null
    }
    // Explicit text wins over image names, which win over a computed ratio.
    for (key in listOf("discountText", "label", "text")) {
        val value = discount[key]?.let { it as? String }?.trim()
        if (!value.isNullOrEmpty()) {
            return value
        }
    }
    val imageName =
        listOf("discountImageName", "fallbackImageName")
            .firstNotNullOfOrNull { key -> discount[key]?.let { it as? String }?.trim()?.lowercase() }
    val imageLabel =
        when (imageName) {
            "rate38" -> "3.8折"
            "rate66" -> "6.6折"
            "rate5" -> "5折"
            else -> null
        }
    if (imageLabel != null) {
        return imageLabel
    }
    val originalYuan = visibleOriginalPriceText()?.let {
        // Takes the first number in the text, so "¥39.8" yields 39.8.
        Regex("[0-9]+(?:\\.[0-9]+)?").find(it)?.value?.toDoubleOrNull()
    }
    if (originalYuan == null || originalYuan <= 0.0) {
        return null
    }
    // price is in thousandths of a yuan: 19900 gives 19.9, and against an original of 39.8 that is
    // 5.0折, shown as 5折.
    val currentYuan = price / 1000.0
    if (currentYuan >= originalYuan) {
        return null
    }
    // Locale.ROOT keeps a dot as the decimal separator, which the ".0折" trim relies on.
    return String.format(Locale.ROOT, "%.1f折", currentYuan / originalYuan * 10.0)
        .replace(".0折", "折")
}

internal fun WindowsWechatQrPaymentStatus.toPurchaseAnalyticsEvent(
    productName: String?,
): WindowsPurchaseAnalyticsEvent =
    WindowsPurchaseAnalyticsEvent(
        orderId = orderId?.toString().orEmpty().ifEmpty { outTradeNo },
        amountYuan = amount / 1000.0,
        planCode = planCode,
        productName = productName,
        metadata =
        buildMap {
            if (channel.isNotBlank()) {
                put("payment_channel", channel)
            }
            if (channelSource.isNotBlank()) {
                put("channel_source", channelSource)
            }
        },
    )
