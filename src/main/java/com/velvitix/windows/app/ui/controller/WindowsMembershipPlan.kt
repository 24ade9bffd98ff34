package com.velvitix.windows.app.ui.controller

/**
 * Windows 侧后端支付套餐入参。
 */
data class WindowsMembershipPlan(
    val planCode: String,
    val name: String,
    val duration: Int,
    val amountMilliYuan: Long,
    val membershipType: String,
    val defaultSelected: Boolean,
    val description: String = "",
    val features: List<String> = emptyList(),
    val priority: Int = 0,
    val originalPriceText: String? = null,
    val discountText: String? = null,
)
