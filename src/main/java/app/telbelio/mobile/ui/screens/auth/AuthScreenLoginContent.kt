/*
 * Renders the login form for the auth screen and passes the user's actions back to the caller
 * through callbacks. The caller owns the email, password and visibility states, and this function
 * only reads and writes them. A banner code selects one fixed message, and null or unrecognised
 * codes show nothing. The Login button stays disabled until both fields hold non-blank text.
 */
package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.components.Banner
import app.telbelio.mobile.ui.components.DarkButton
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.components.OrDivider
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.PasswordField
import app.telbelio.mobile.ui.components.Wordmark
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.TextGray

/**
 * Because email, password and show are MutableState objects from the caller, each edit writes
 * straight into the caller's state. The caller decides how long these values live.
 */
@Composable
internal fun AuthScreenLoginContent(
    banner: String?,
    error: String?,
    onLogin: (String, String) -> Unit,
    loading: Boolean,
    onForgot: () -> Unit,
    onNfcSetup: () -> Unit,
    onRegister: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    show: MutableState<Boolean>
) {
    Column(
        Modifier.padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Wordmark(fontSize = 32)
        Spacer(Modifier.height(8.dp))
        Text(
            "Manage your redirect links on the fly.",
            color = TextGray,
            fontSize = 13.sp,
            fontFamily = InterFamily
        )
        Spacer(Modifier.height(20.dp))

        // banners
        when (banner) {
            "invalid" -> Banner("err", "Invalid email or password.")
            "reset" -> Banner("ok", "Password updated! You can now log in.")
            "configure" -> Banner("warn", "Please login to configure your card.")
        }
        // This is skipped when banner is "invalid", because that banner already reports bad
        // credentials and the two messages would stack. Any other banner value, including null or
        // codes the when ignores, still lets the error appear.
        if (error != null && banner != "invalid") {
            Spacer(Modifier.height(8.dp))
            Banner("err", error)
        }

        Spacer(Modifier.height(16.dp))

        NfcTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = "Email",
            placeholder = "Email",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            )
        )
        Spacer(Modifier.height(14.dp))
        // onToggle flips show, and show feeds visible, so each tap switches the password between
        // hidden and shown.
        PasswordField(
            value = password.value,
            onValueChange = { password.value = it },
            label = "Password",
            placeholder = "Password",
            visible = show.value,
            onToggle = { show.value = !show.value }
        )
        Spacer(Modifier.height(20.dp))

        // The button is enabled only when both fields are non-blank. A whitespace-only email such
        // as "  " keeps it disabled, so the trimmed email passed to onLogin is never empty. The
        // password is sent untrimmed, so its leading and trailing spaces reach onLogin.
        OrangeButton(
            text = "Login",
            onClick = { onLogin(email.value.trim(), password.value) },
            enabled = email.value.isNotBlank() && password.value.isNotBlank(),
            loading = loading
        )

        TextButton(onClick = onForgot) { Text("Forgot your password?", color = TextGray, fontSize = 13.sp) }

        OrDivider()

        DarkButton(
            text = "Setup via NFC Card",
            onClick = onNfcSetup,
            icon = Icons.Outlined.Nfc
        )

        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onRegister) {
            Text("Create an account to manage your redirects.", color = TextGray, fontSize = 13.sp)
        }
    }
}
