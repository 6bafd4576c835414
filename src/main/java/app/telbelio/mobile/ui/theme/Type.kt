/*
 * Sets five of Material 3's default text styles in the bundled Inter font.
 */
package app.telbelio.mobile.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import app.telbelio.mobile.R

val InterFamily = FontFamily(Font(R.font.inter))

/**
 * Material's default text styles, set in Inter.
 */
val NfcTypography = Typography().run {
    // Other styles keep Material's default font, and these five keep their default sizes and
    // weights; only the font family changes.
    copy(
        bodyLarge = bodyLarge.copy(fontFamily = InterFamily),
        bodyMedium = bodyMedium.copy(fontFamily = InterFamily),
        bodySmall = bodySmall.copy(fontFamily = InterFamily),
        labelLarge = labelLarge.copy(fontFamily = InterFamily),
        titleMedium = titleMedium.copy(fontFamily = InterFamily),
    )
}
