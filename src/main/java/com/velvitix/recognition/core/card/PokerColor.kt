/*
 * Card colors, each with the prefix used when building card names.
 */
package com.velvitix.recognition.core.card

enum class PokerColor(val displayName: String) {
    RED("红色"),
    BLACK("黑色")
}
