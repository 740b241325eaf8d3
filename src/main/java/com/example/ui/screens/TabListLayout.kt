package com.example.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Room below each tab's list, so its last row scrolls clear of the floating "AI Support" button. */
internal val TabListPadding = PaddingValues(bottom = 72.dp)

/** A row of a text and its Switch toggled as one control, so the switch is reached by the text beside it. */
internal fun Modifier.switchRow(checked: Boolean, onToggle: (Boolean) -> Unit): Modifier =
    toggleable(value = checked, role = Role.Switch, onValueChange = onToggle)
