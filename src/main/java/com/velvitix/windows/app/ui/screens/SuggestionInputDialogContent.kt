/*
 * Renders the body of a suggestion dropdown: a small centered spinner while loading, otherwise one
 * tappable row per suggestion with the typed text highlighted. The caller owns the three
 * MutableState holders. Reading inputState drives the highlighting. Tapping a row writes the
 * suggestion to the selection and the input, and hides the dropdown.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
internal fun SuggestionInputDialogContent(
    suggestions: List<String>,
    loading: Boolean,
    inputState: MutableState<String>,
    maxCharCount: Int,
    selectedSuggestionState: MutableState<String?>,
    showDropdownState: MutableState<Boolean>,
) {
    if (loading) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            suggestions.forEach { suggestion ->
                // Highlight the first case-insensitive occurrence of the typed text
                val annotated = buildAnnotatedString {
                    // Trimming first lets input with stray spaces still match, e.g. " ace " finds
                    // "ace".
                    val trimmedInput = inputState.value.trim()
                    val matchIndex = suggestion.indexOf(trimmedInput, ignoreCase = true)
                    // indexOf with an empty string returns 0, so the isNotEmpty check sends blank
                    // input to the plain branch instead of a zero-length highlight.
                    if (trimmedInput.isNotEmpty() && matchIndex >= 0) {
                        append(suggestion.substring(0, matchIndex))
                        withStyle(SpanStyle(color = WindowsPokerColors.primary6)) {
                            // For suggestion "Big Ace" and input "ace", matchIndex is 4, giving
                            // "Big " plain, then "Ace" styled, then an empty tail; the styled part
                            // keeps the suggestion's own casing.
                            append(suggestion.substring(matchIndex, matchIndex + trimmedInput.length))
                        }
                        append(suggestion.substring(matchIndex + trimmedInput.length))
                    } else {
                        append(suggestion)
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clickable {
                            selectedSuggestionState.value = suggestion
                            // The selection keeps the full suggestion while the input is cut to
                            // maxCharCount characters, e.g. 5 turns "Royal Flush" into "Royal".
                            inputState.value = suggestion.take(maxCharCount)
                            showDropdownState.value = false
                        }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = annotated,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
