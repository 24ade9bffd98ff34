package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.velvitix.windows.app.ui.state.WindowsUiText
import kotlinx.coroutines.delay

/**
 * A name input with search suggestions below it. Each edit searches 300 ms after the last key, so
 * a burst of typing sends one search; the first search runs on the empty text.
 */
@Composable
internal fun SuggestionInputDialog(
    title: String,
    searchType: String,
    maxLength: Int,
    onSearchSuggestions: suspend (String, String) -> List<String>,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val input = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val selectedSuggestion = remember { mutableStateOf<String?>(null) }
    val showDropdown = remember { mutableStateOf(false) }
    LaunchedEffect(input.value) {
        // Picking a suggestion fills the input with it, which needs no new search.
        if (selectedSuggestion.value?.take(maxLength) == input.value) return@LaunchedEffect
        delay(300)
        loading.value = true
        showDropdown.value = true
        suggestions.value = onSearchSuggestions(input.value.trim(), searchType).distinct().take(10)
        loading.value = false
        showDropdown.value = suggestions.value.isNotEmpty()
    }
    // Blank input is dropped, but the dialog still closes.
    val confirm = {
        input.value.trim().takeIf(String::isNotEmpty)?.let(onConfirm)
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = confirm) { Text("确定") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text(WindowsUiText.cancel) } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.onPreviewKeyEvent { event ->
                    (event.type == KeyEventType.KeyDown && event.key == Key.Enter).also { if (it) confirm() }
                },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it.take(maxLength) },
                    modifier = Modifier.width(480.dp),
                    singleLine = true,
                )
                if (showDropdown.value) {
                    SuggestionInputDialogSurface(loading, suggestions, maxLength, input, selectedSuggestion, showDropdown)
                }
            }
        },
    )
}
