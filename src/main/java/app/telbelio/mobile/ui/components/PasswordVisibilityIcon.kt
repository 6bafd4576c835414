/*
 * Builds the content lambda for a password field's eye icon, choosing the icon and its spoken
 * description from whether the password is currently shown.
 */
package app.telbelio.mobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.telbelio.mobile.ui.theme.TextGray

/**
 * When visible is true it shows the crossed-out eye with "Hide password"; when false, the open eye
 * with "Show password".
 */
fun passwordVisibilityIcon(visible: Boolean): @Composable () -> Unit = {
    Icon(
        imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (visible) "Hide password" else "Show password",
        modifier = Modifier.size(18.dp),
        tint = TextGray
    )
}
