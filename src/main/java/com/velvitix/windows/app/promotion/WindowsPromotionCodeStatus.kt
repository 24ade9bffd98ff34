/*
 * Promotion code states: unbound and bindable or forbidden, or bound and shown or hidden.
 */
package com.velvitix.windows.app.promotion

enum class WindowsPromotionCodeStatus {
    UNBOUND_BINDABLE,
    UNBOUND_FORBIDDEN,
    BOUND_SHOW,
    BOUND_HIDE,
}
