package app.telbelio.mobile.ui.screens.dashboard

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import app.telbelio.mobile.ui.theme.border
import app.telbelio.mobile.ui.theme.inputFill
import app.telbelio.mobile.ui.theme.primary
import app.telbelio.mobile.ui.theme.textWhite

// Shared colours for the editor's outlined text fields.
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textWhite,
    unfocusedTextColor = textWhite,
    focusedContainerColor = inputFill,
    unfocusedContainerColor = inputFill,
    cursorColor = primary,
    focusedBorderColor = primary,
    unfocusedBorderColor = border
)
