package app.telbelio.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// The app always uses this dark scheme.
private val TelbeLioDarkScheme = darkColorScheme(
    primary = Primary,
    onPrimary = TextWhite,
    secondary = GradientMid,
    onSecondary = TextWhite,
    tertiary = StatusGreen,
    background = Background,
    onBackground = TextWhite,
    surface = ModalBg,
    onSurface = TextWhite,
    // Form-field containers.
    surfaceVariant = InputFill,
    // Form-field placeholder text.
    onSurfaceVariant = TextGray,
    error = StatusRed,
    onError = TextWhite,
    // Form-field borders.
    outline = Border,
)

@Composable
fun TelbeLioTheme(content: @Composable () -> Unit) {
    // The copy sets background and surface again. These two always come from Background and
    // ModalBg, even if the values in TelbeLioDarkScheme are edited.
    MaterialTheme(
        colorScheme = TelbeLioDarkScheme.copy(
            background = Background,
            surface = ModalBg,
        ),
        typography = NfcTypography,
        content = content,
    )
}
