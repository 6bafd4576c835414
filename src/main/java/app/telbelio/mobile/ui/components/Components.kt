/*
 * Shared Compose building blocks for the app's dark, orange-accented screens: a two-colour text
 * wordmark, glass panels, buttons, labelled text fields, status banners, the top header, the
 * sign-in backdrop and a full-screen NFC scan overlay. The radius constants keep corners
 * consistent across buttons, fields and panels. Apart from the overlay's pulse animation, the
 * composables keep no state of their own. Values and callbacks come from the caller, so
 * PasswordField only shows a change after the caller flips its visible flag in onToggle.
 * NfcScanOverlay picks its text and colour purely from the mode and status it is handed, and
 * leaves closing to the caller through onCancel.
 */
package app.telbelio.mobile.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.data.nfc.NfcStatus
import app.telbelio.mobile.ui.theme.Background
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.BannerGreenBg
import app.telbelio.mobile.ui.theme.BannerOrangeBg
import app.telbelio.mobile.ui.theme.BannerRedBg
import app.telbelio.mobile.ui.theme.Glass
import app.telbelio.mobile.ui.theme.GlassStroke
import app.telbelio.mobile.ui.theme.InputFill
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.OrangeGlow
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.PrimaryHover
import app.telbelio.mobile.ui.theme.StatusGreen
import app.telbelio.mobile.ui.theme.StatusRed
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextLabel
import app.telbelio.mobile.ui.theme.TextWhite

/**
 * ModalRadius is GlassPanel's default corner, while ControlRadius shapes the buttons, their glow
 * shadow and the text fields, so changing one value changes all of those together.
 */
val CardRadius = 12.dp
val ModalRadius = 16.dp
val ControlRadius = 8.dp

/**
 * Renders one Text with two spans that share weight, family and tight letter spacing and differ
 * only in colour, so both words lay out as a single run; fontSize is a plain Int applied as sp to
 * the whole string, for example 20 in the header.
 */
@Composable
fun Wordmark(fontSize: Int = 24, modifier: Modifier = Modifier) {
    Text(
        buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = TextWhite,
                    fontWeight = FontWeight.Bold,
                    fontFamily = InterFamily,
                    letterSpacing = (-0.8).sp,
                )
            ) { append("NFC ") }
            withStyle(
                SpanStyle(
                    color = Primary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = InterFamily,
                    letterSpacing = (-0.8).sp,
                )
            ) { append("WORLD") }
        },
        modifier = modifier,
        fontSize = fontSize.sp,
    )
}

/**
 * Fill and 1 dp stroke use the same RoundedCornerShape(radius), so their corners line up. The
 * caller's modifier comes first in the chain, so padding passed in sits outside the glass, and
 * content is neither padded nor clipped here.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    radius: Dp = ModalRadius,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .background(Glass, RoundedCornerShape(radius))
            .border(1.dp, GlassStroke, RoundedCornerShape(radius))
    ) { content() }
}

@Composable
fun OrangeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is enabled only when enabled is true and loading is false, so it cannot be
    // pressed again while a request runs. fillMaxWidth follows the caller's modifier, so the
    // button always spans the available width. The shadow uses the same shape as the button, so
    // the orange glow follows its rounded corners.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(ControlRadius),
                ambientColor = OrangeGlow,
                spotColor = OrangeGlow,
            ),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(ControlRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            contentColor = TextWhite,
            disabledContainerColor = PrimaryHover.copy(alpha = 0.5f),
        ),
    ) {
        // While loading, the 18 dp spinner replaces the label instead of sitting beside it, so the
        // button keeps its fixed 48 dp size.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TextWhite,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
        }
    }
}

@Composable
fun DarkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // Outlined button with a near-black fill that has no enabled flag, so it always accepts taps;
    // the caller's modifier is applied before the width and 48 dp height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(ControlRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color(0xFF111111),
            contentColor = TextWhite,
        ),
        border = BorderStroke(1.dp, Border),
    ) {
        // With no icon, the spacer is skipped as well, so the text stays centred without a
        // leftover 10 dp gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Primary)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontWeight = FontWeight.Medium, fontFamily = InterFamily)
    }
}

@Composable
fun NfcTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingIcon: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The label is a separate Text set 8 dp above the field rather than Material's floating label.
    // The caller's modifier sizes the column, and the field fills the column's width.
    Column(modifier = modifier) {
        Text(
            label,
            color = TextLabel,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = InterFamily,
        )
        Spacer(Modifier.height(8.dp))
        // Only focused and unfocused colours are overridden, so disabled and error states keep
        // Material's defaults. The placeholder lambda is always passed but draws nothing when the
        // placeholder string is empty.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                if (placeholder.isNotEmpty()) Text(placeholder, color = Color(0xFF52525B))
            },
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            shape = RoundedCornerShape(ControlRadius),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
                focusedContainerColor = InputFill,
                unfocusedContainerColor = InputFill,
                cursorColor = Primary,
                focusedBorderColor = Primary,
                unfocusedBorderColor = Border,
            ),
        )
    }
}

@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggle: () -> Unit,
    placeholder: String = "",
    keyboardOptions: KeyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Password, imeAction = ImeAction.Done
    ),
) {
    // Masking is driven entirely by visible: true means no transformation, false means
    // PasswordVisualTransformation dots. The default keyboard options ask for a password keyboard
    // with a Done action.
    NfcTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        placeholder = placeholder,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        trailingIcon = {
            IconButton(onClick = onToggle) { passwordVisibilityIcon(visible)() }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
    )
}

@Composable
fun OrDivider() {
    // The two 1 dp lines have equal weight, so they split the leftover width evenly and keep "OR"
    // centred at any row width.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(Border))
        Text("OR", modifier = Modifier.padding(horizontal = 12.dp), color = TextGray, fontSize = 11.sp)
        Box(Modifier.weight(1f).height(1.dp).background(Border))
    }
}

/** kind: "ok" (green), "warn" (orange), anything else (red) */
@Composable
fun Banner(kind: String, text: String) {
    // kind is compared exactly and case-sensitively, so "OK", "" or "error" all fall through to
    // the red style; the Triple is destructured into background, foreground and border colours.
    val (bg, fg, border) = when (kind) {
        "ok" -> Triple(BannerGreenBg, StatusGreen, StatusGreen.copy(alpha = 0.5f))
        "warn" -> Triple(BannerOrangeBg, Primary, Primary)
        else -> Triple(BannerRedBg, StatusRed, StatusRed.copy(alpha = 0.6f))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Email icon appears only for "ok"; both "warn" and the red fallback use the warning
        // triangle.
        Icon(
            if (kind == "ok") Icons.Outlined.Email else Icons.Outlined.WarningAmber,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = InterFamily,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun OfflineChip() {
    // A 999 dp corner radius is larger than half the chip's height, so the corners clamp into a
    // full pill shape.
    Box(
        modifier = Modifier
            .background(Primary.copy(alpha = 0.15f), RoundedCornerShape(999.dp))
            .border(1.dp, Primary, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text("Offline", color = Primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
    }
}

/**
 * Header bar. The `D1` wordmark doubles as the brand tap target, `D2` is the
 * Admin Panel button, `D3` the logout button.
 */
@Composable
fun AppHeader(
    isAdmin: Boolean,
    isOffline: Boolean,
    onLogout: () -> Unit,
    onAdmin: () -> Unit,
    onBrandClick: () -> Unit = {},
    content: @Composable RowScope.() -> Unit = {},
) {
    // Items run left to right: wordmark, optional offline chip, then a weight(1f) spacer that
    // pushes everything after it to the right edge, namely the caller's content, the admin button
    // and logout. The 0 dp transparent border draws nothing visible.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Glass)
            .border(0.dp, Color.Transparent)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clickable comes before the padding, so the tap area includes the 4 dp and 8 dp padding
        // around the wordmark, not just the glyphs.
        Box(
            modifier = Modifier
                .clickable(onClick = onBrandClick)
                .testTag("D1")
                .padding(horizontal = 4.dp, vertical = 8.dp),
        ) { Wordmark(fontSize = 20) }
        // The chip and its 10 dp gap are added only when offline, so online headers have no stray
        // space after the wordmark.
        if (isOffline) {
            Spacer(Modifier.width(10.dp))
            OfflineChip()
        }
        Spacer(Modifier.weight(1f))
        content()
        // The admin button and its trailing 12 dp spacer both appear only for admins, so
        // non-admins see logout directly after the caller's content.
        if (isAdmin) {
            Box(
                modifier = Modifier
                    .border(1.dp, Primary, RoundedCornerShape(4.dp))
                    .clickable(onClick = onAdmin)
                    .testTag("D2")
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text("Admin Panel", color = Primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
            }
            Spacer(Modifier.width(12.dp))
        }
        // Logout is shown on every header, whatever the values of isAdmin and isOffline.
        TextButton(
            onClick = onLogout,
            modifier = Modifier.testTag("D3"),
            content = ComposableSingletonsComponents.logoutLabel,
        )
    }
}

@Composable
fun AuthBackground(content: @Composable () -> Unit) {
    // Box children draw in order: the base colour first, then the two glows, then content last, so
    // the glows never cover the form. Each radial gradient fades from a translucent Primary at its
    // box's centre to transparent.
    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        // top-right + bottom-left orange glows
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(320.dp)
                .background(
                    Brush.radialGradient(listOf(Primary.copy(alpha = 0.22f), Color.Transparent))
                )
        )
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .size(280.dp)
                .background(
                    Brush.radialGradient(listOf(Primary.copy(alpha = 0.12f), Color.Transparent))
                )
        )
        content()
    }
}

/**
 * Full-screen NFC scan overlay: orange while waiting, green "Success! Next?"
 * flash, red "Retry…".
 */
@Composable
fun NfcScanOverlay(
    mode: NfcMode,
    status: NfcStatus,
    onCancel: () -> Unit,
) {
    // The early return comes before the transition is remembered, so an Idle mode draws nothing
    // and runs no animation.
    if (mode is NfcMode.Idle) return
    // The pulse eases alpha from 0.45 to 1.0 over 900 ms and then back, repeating forever, so one
    // full pulse lasts 1.8 s.
    val pulse = rememberInfiniteTransition(label = "nfc")
    val alpha by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "p",
    )
    // Branch order decides the text. Reading with any status except Retry shows "Ready to Scan"
    // with mode.prompt, even when status is Success. Success therefore shows only in other
    // non-Idle modes, while Retry wins in every mode. For example, Reading with Retry gives red
    // "Retry…", and a non-Reading mode with a status other than Success or Retry gives orange "Tap
    // Tag…".
    val (title, subtitle, color) = when {
        mode is NfcMode.Reading && status != NfcStatus.Retry ->
            Triple("Ready to Scan", mode.prompt, Primary)
        status == NfcStatus.Success ->
            Triple("Success! Next?", "Hold near top of phone", StatusGreen)
        status == NfcStatus.Retry ->
            Triple("Retry…", "Tap again or try a different tag", StatusRed)
        else ->
            Triple("Tap Tag…", "Hold near top of phone", Primary)
    }
    // A 90% black scrim fills the whole screen behind the centred column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .clickable(enabled = false, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On Success the icon and the bolt are held at full opacity; in every other status
            // both follow the pulsing alpha, tinted with the colour picked above.
            Icon(
                Icons.Outlined.Nfc,
                contentDescription = "NFC",
                modifier = Modifier.size(96.dp).alpha(if (status == NfcStatus.Success) 1f else alpha),
                tint = color,
            )
            Text("⚡", fontSize = 72.sp, color = color, modifier = Modifier.alpha(if (status != NfcStatus.Success) alpha else 1f))
            Spacer(Modifier.height(8.dp))
            Text(title, color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = TextGray, fontSize = 14.sp, fontFamily = InterFamily, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))
            // Cancel only calls onCancel; the overlay goes away only when the caller's mode
            // becomes Idle.
            TextButton(onClick = onCancel, modifier = Modifier.testTag("L7"), content = ComposableSingletonsComponents.cancelLabel)
        }
    }
}

@Composable
fun StatusDot(online: Boolean) {
    // 8 dp circle that is green when online is true and red otherwise.
    Box(
        Modifier
            .size(8.dp)
            .background(if (online) StatusGreen else StatusRed, CircleShape)
    )
}

@Composable
fun SmallIconButton(
    icon: ImageVector,
    desc: String,
    onClick: () -> Unit,
    tint: Color = TextGray,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before size(32.dp), so the button always ends up 32 dp
    // around a 16 dp icon. tint comes before modifier in the parameter list, so positional calls
    // must supply it first.
    IconButton(onClick = onClick, modifier = modifier.size(32.dp)) {
        Icon(icon, contentDescription = desc, modifier = Modifier.size(16.dp), tint = tint)
    }
}

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() is locale-independent, so callers can pass normal-case text and get the
    // same capitals on every device locale.
    Text(
        text.uppercase(),
        color = TextGray,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = InterFamily,
        letterSpacing = 1.2.sp,
    )
}
