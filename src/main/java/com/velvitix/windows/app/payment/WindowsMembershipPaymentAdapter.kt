/*
 * Bridges the payment repository to the Windows membership UI port. Listing plans, creating a QR
 * payment and polling its status each fetch a repository from the provider and map the result to
 * UI models. Listing plans stores each plan name by plan code, and polling reads those names when
 * it builds a purchase analytics event. A name is therefore only found after listPlans has run on
 * the same adapter instance. The helpers below derive display price texts from a plan's loosely
 * typed uiConfig map and build the analytics event.
 */
package com.velvitix.windows.app.payment

import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.analytics.WindowsPurchaseAnalyticsEvent
import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.network.WindowsRequestMetadata
import com.velvitix.windows.app.network.WindowsRequestMetadataProvider
import com.velvitix.windows.app.network.payment.WindowsPaymentApi
import com.velvitix.windows.app.network.payment.WindowsPaymentRepository
import com.velvitix.windows.app.network.payment.WindowsVipPlan
import com.velvitix.windows.app.network.payment.WindowsWechatQrPaymentStatus
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsDeviceIdentityStore
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import com.velvitix.windows.app.ui.controller.WindowsMembershipPaymentPort
import com.velvitix.windows.app.ui.controller.WindowsMembershipPlan
import com.velvitix.windows.app.ui.controller.WindowsQrPayment
import com.velvitix.windows.app.ui.controller.WindowsQrPaymentStatus
import java.util.Locale

/**
 * Adapts native payment repository DTOs to Windows UI presentation models.
 *
 * @param repositoryProvider Supplies the payment repository each time plans are listed
 * or a QR payment is created or polled.
 */
class WindowsMembershipPaymentAdapter(
    private val repositoryProvider: () -> WindowsPaymentRepository = ::defaultRepository,
    private val analytics: WindowsAnalytics? = null,
) : WindowsMembershipPaymentPort {
    /** Keeps plan names from plan listing so QR polling can emit product analytics locally. */
    private val planNames = mutableMapOf<String, String>()

    /** Prevents duplicated checkout analytics when the status dialog polls repeatedly. */
    private val reportedPurchaseOrders = mutableSetOf<String>()

    /**
     * Each mapped plan also overwrites its entry in planNames, so the latest listing wins for a
     * repeated plan code.
     */
    override suspend fun listPlans(): List<WindowsMembershipPlan> =
        repositoryProvider().listPlans().map { plan ->
            planNames[plan.planCode] = plan.name
            WindowsMembershipPlan(
                planCode = plan.planCode,
                name = plan.name,
                duration = plan.duration,
                amountMilliYuan = plan.price,
                membershipType = plan.type,
                defaultSelected = plan.defaultSelected,
                description = plan.description.orEmpty(),
                features = plan.features.orEmpty(),
                priority = plan.priority,
                originalPriceText = plan.visibleOriginalPriceText(),
                discountText = plan.visibleDiscountText(),
            )
        }

    override suspend fun createQrPayment(planCode: String): WindowsQrPayment =
        repositoryProvider().createQrPayment(planCode).let { qr ->
            WindowsQrPayment(
                outTradeNo = qr.outTradeNo,
                qrCodeBase64 = qr.qrCodeBase64,
                status = qr.status,
                fulfillmentStatus = qr.fulfillmentStatus,
                expiresAt = qr.expiresAt,
            )
        }

    /**
     * A purchase is only treated as complete when fulfillmentStatus, not the payment status,
     * equals "succeeded" in any letter case.
     */
    override suspend fun getQrPayment(outTradeNo: String): WindowsQrPaymentStatus =
        repositoryProvider().getQrPayment(outTradeNo).let { payment ->
            if (payment.fulfillmentStatus.equals("succeeded", ignoreCase = true)) {
                // productName is null when this plan code was never seen by listPlans on this
                // instance.
                val event = payment.toPurchaseAnalyticsEvent(planNames[payment.planCode])
                // Set.add returns false for an order id already present, so repeated polls of one
                // succeeded order track the purchase at most once; the log below still runs on
                // every succeeded poll.
                if (reportedPurchaseOrders.add(event.orderId)) {
                    analytics?.trackPurchase(event)
                }
                WindowsAppLog.info(
                    "windows_payment_fulfilled",
                    "payment",
                    mapOf(
                        "payment_status" to payment.status,
                        "fulfillment_status" to payment.fulfillmentStatus,
                    ),
                )
            }
            WindowsQrPaymentStatus(payment.status, payment.fulfillmentStatus, payment.expiresAt)
        }

    /**
     * The default provider runs defaultRepository on every port call, so each call rebuilds the
     * whole stack from disk.
     */
    private companion object {
        /** Builds the payment network stack from persisted local configuration. */
        fun defaultRepository(): WindowsPaymentRepository {
            val directories = WindowsAppDirectories.default()
            val localSettings = WindowsLocalSettingsStore(directories.root).load()
            // The environment is resolved from the loaded settings, and later steps depend on it
            // for directories, base URL and wire name.
            val environment = WindowsEnvironmentPolicy().resolve(localSettings)
            val runtimeRoots = resolveWindowsPaymentRuntimeRoots(directories, environment)
            // The device id is loaded or created under the base root, so it is shared across
            // environments.
            val deviceStableId = WindowsDeviceIdentityStore(runtimeRoots.deviceIdentityRoot).loadOrCreate()
            val sessionStore = WindowsSessionStore(
                runtimeRoots.sessionRoot,
                credentialStore = WindowsCredentialManagerStore(),
                environment = environment,
            )
            // These lambdas are evaluated per request, so the token is re-read from the session
            // store each time rather than captured once.
            val networkService = WindowsNetworkService(
                baseUrlProvider = { environment.baseUrl },
                tokenProvider = { sessionStore.load().token },
                metadataProvider = {
                    WindowsRequestMetadataProvider(
                        WindowsRequestMetadata(
                            productId = localSettings.productId,
                            versionName = WindowsBuildEnvironment.versionName,
                            versionCode = WindowsBuildEnvironment.versionCode,
                            deviceId = deviceStableId,
                            channel = localSettings.channel,
                        ),
                    ).headers()
                },
                environmentName = environment.wireValue,
                diagnostics = WindowsAppLog.networkReporter()::report,
                onTokenRenewed = { expected, renewed ->
                    sessionStore.replaceTokenIfCurrent(expected, renewed)
                },
            )
            return WindowsPaymentRepository(WindowsPaymentApi(networkService))
        }
    }
}

/**
 * Keeps the device identity under the base root and the session under the root for the given
 * environment, so switching environments keeps one device id but a separate session.
 */
internal fun resolveWindowsPaymentRuntimeRoots(
    baseDirectories: WindowsAppDirectories,
    environment: WindowsRuntimeEnvironment,
): WindowsPaymentRuntimeRoots {
    val environmentDirectories = baseDirectories.forEnvironment(environment)
    return WindowsPaymentRuntimeRoots(
        deviceIdentityRoot = baseDirectories.root,
        sessionRoot = environmentDirectories.root,
    )
}

internal fun WindowsVipPlan.visibleOriginalPriceText(): String? {
    // Any missing or wrongly typed discount map, flag or price string yields null instead of
    // throwing.
    val discount = uiConfig?.get("discount") as? Map<*, *> ?: return null
    val shouldShow = discount["shouldShow"] as? Boolean ?: false
    if (!shouldShow) {
        return null
    }
    // The original price is only shown when shouldShow is true and the string is non-blank after
    // trimming.
    val original = discount["originalPrice"]?.let { it as? String }?.trim() ?: return null
    return original.takeIf { it.isNotEmpty() }
}

/**
 * Tries sources in a fixed order: the first non-blank text among discountText, label and text;
 * then a known image name; then a ratio computed from the prices.
 */
internal fun WindowsVipPlan.visibleDiscountText(): String? {
    val discount = uiConfig?.get("discount") as? Map<*, *> ?: return null
    if (discount["shouldShow"] as? Boolean != true) {
        return null
    }
    for (key in listOf("discountText", "label", "text")) {
        val value = discount[key]?.let { it as? String }?.trim()
        if (!value.isNullOrEmpty()) {
            return value
        }
    }
    // The first of the two keys that holds a string is used, trimmed and lowercased before
    // matching.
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
    // Takes the first number in the original price text, so "¥30.00" gives 30.0; text without
    // digits gives null.
    val originalYuan = visibleOriginalPriceText()?.let {
        Regex("[0-9]+(?:\\.[0-9]+)?").find(it)?.value?.toDoubleOrNull()
    }
    if (originalYuan == null || originalYuan <= 0.0) {
        return null
    }
    // price is in milli-yuan, matching amountMilliYuan in listPlans, so 19800 becomes 19.8.
    val currentYuan = price / 1000.0
    // A price that is not lower than the original shows no discount.
    if (currentYuan >= originalYuan) {
        return null
    }
    // For example, 19.8 / 30.0 * 10 gives "6.6折", while 15.0 / 30.0 gives "5.0折", which the
    // replace shortens to "5折". Locale.ROOT keeps the decimal point a dot.
    return String.format(Locale.ROOT, "%.1f折", currentYuan / originalYuan * 10.0)
        .replace(".0折", "折")
}

/**
 * The order id falls back to outTradeNo when orderId is null or renders as empty. The amount is
 * converted from milli-yuan to yuan, so 19800 becomes 19.8.
 */
internal fun WindowsWechatQrPaymentStatus.toPurchaseAnalyticsEvent(
    productName: String?,
): WindowsPurchaseAnalyticsEvent =
    WindowsPurchaseAnalyticsEvent(
        orderId = orderId?.toString().orEmpty().ifEmpty { outTradeNo },
        payAmount = amount / 1000.0,
        productId = planCode,
        productName = productName,
        properties =
        buildMap {
            // Blank channel fields are left out of the properties instead of being sent as empty
            // values.
            if (channel.isNotBlank()) {
                put("payment_channel", channel)
            }
            if (channelSource.isNotBlank()) {
                put("channel_source", channelSource)
            }
        },
    )
