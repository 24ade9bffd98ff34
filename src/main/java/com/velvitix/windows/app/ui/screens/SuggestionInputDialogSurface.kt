/*
 * Wraps the suggestion input dialog's content in a dark surface with a rounded, thin-bordered
 * frame. Loading and suggestions go down as plain values. Input, selection and dropdown go down as
 * mutable holders for the content to write.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * Passes the input, selection and dropdown holders through, so changes made by the content reach
 * the caller's state directly.
 */
@Composable
internal fun SuggestionInputDialogSurface(
    loading: MutableState<Boolean>,
    suggestions: MutableState<List<String>>,
    maxLength: Int,
    input: MutableState<String>,
    selectedSuggestion: MutableState<String?>,
    showDropdown: MutableState<Boolean>,
) {
    // The width is fixed at 480 dp, but the height only has a 239 dp ceiling, so short content
    // lets the surface shrink.
    Surface(
        modifier = Modifier
            .width(480.dp)
            .heightIn(max = 239.dp),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark2,
        border = BorderStroke(1.dp, WindowsPokerColors.dark4),
    ) {
        // Reading loading.value and suggestions.value here subscribes this composable to them, so
        // a change to either recomposes the surface and passes fresh values down.
        SuggestionInputDialogContent(
            suggestions = suggestions.value,
            loading = loading.value,
            inputState = input,
            maxCharCount = maxLength,
            selectedSuggestionState = selectedSuggestion,
            showDropdownState = showDropdown,
        )
    }
}
