/*
 * Sorts plans by descending priority because the arguments are swapped, so priority 5 comes before
 * 2.
 */
package com.velvitix.windows.app.ui.controller

internal class WindowsMembershipPlanPriorityComparator<T> : Comparator<WindowsMembershipPlan> {
    override fun compare(
        a: WindowsMembershipPlan,
        b: WindowsMembershipPlan,
    ) = compareValues(b.priority, a.priority)
}
