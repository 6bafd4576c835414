/*
 * Holds the app's colour palette as 0xAARRGGBB constants, where the first byte is alpha and 0xFF
 * is fully opaque. Theme.kt maps several of these into its dark Material scheme, and NfcColors
 * re-exports others under shorter names.
 */
package app.telbelio.mobile.ui.theme

import androidx.compose.ui.graphics.Color

val Background = Color(0xFF050505)

val Primary = Color(0xFFFF5E00)
val PrimaryHover = Color(0xFFE65500)
val GradientMid = Color(0xFFFF8C00)
val TextWhite = Color(0xFFFFFFFF)
val TextGray = Color(0xFFA1A1AA)
val TextLabel = Color(0xFFD1D5DB)
val InputFill = Color(0xFF0A0A0A)
val Border = Color(0xFF333333)
/**
 * Alpha 0x99 is 153 of 255, about 60% opacity.
 */
val Glass = Color(0x99191919)
val ModalBg = Color(0xFF121212)

val StatusGreen = Color(0xFF22C55E)
val StatusRed = Color(0xFFEF4444)
val HeaderBorder = Color(0x0DFFFFFF)

// Translucent overlays.
val GlassStroke = Color(0x14FFFFFF)
val OrangeGlow = Color(0x4DFF5E00)
val OrangeSoft = Color(0x1AFF5E00)
/**
 * Has the same value as Border but is a separate constant, so editing one leaves the other
 * unchanged.
 */
val Divider = Color(0xFF333333)
val SurfaceElevated = Color(0xFF1A1A1A)

// Translucent status washes.
val DangerBg = Color(0x331A0505)
val BannerOrangeBg = Color(0x1AFF5E00)
val BannerGreenBg = Color(0x3322C55E)
val BannerRedBg = Color(0x33EF4444)

val YellowFair = Color(0xFFEAB308)
val BlueGood = Color(0xFF3B82F6)

val Cyan = Color(0xFF06B6D4)
