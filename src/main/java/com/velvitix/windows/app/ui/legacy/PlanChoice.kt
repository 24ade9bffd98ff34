/*
 * Wraps a membership plan so that its text shows the uppercase type, the name, a middle dot and
 * the formatted price.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.controller.WindowsMembershipPlan

internal data class PlanChoice(val plan: WindowsMembershipPlan) {
    override fun toString(): String = "${plan.membershipType.uppercase()} ${plan.name} \u00B7 ${formatPrice(plan.amountMilliYuan)}"
}
