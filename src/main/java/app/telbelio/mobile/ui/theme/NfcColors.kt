/*
 * Groups existing palette constants under short names; each entry reads a top-level value, so
 * colour edits belong in Color.kt, and transparent is the only colour it adds.
 */
package app.telbelio.mobile.ui.theme

import androidx.compose.ui.graphics.Color

object NfcColors {
    val background = Background
    val primary = Primary
    val hover = PrimaryHover
    val mid = GradientMid
    val white = TextWhite
    val gray = TextGray
    val label = TextLabel
    val input = InputFill
    val border = Border
    val glass = Glass
    val modal = ModalBg
    val green = StatusGreen
    val red = StatusRed
    val glow = OrangeGlow
    val transparent = Color.Transparent
}
