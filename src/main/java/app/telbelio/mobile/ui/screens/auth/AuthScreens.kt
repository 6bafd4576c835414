package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.ui.components.AuthBackground
import app.telbelio.mobile.ui.components.GlassPanel
import app.telbelio.mobile.ui.theme.BlueGood
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.StatusGreen
import app.telbelio.mobile.ui.theme.StatusRed
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.YellowFair

// The sign-in screens own their field states (kept across configuration changes) and draw their
// form inside the shared glass panel.
@Composable
private fun AuthFrame(content: @Composable () -> Unit) {
    AuthBackground {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            GlassPanel(Modifier.fillMaxWidth()) { content() }
        }
    }
}

@Composable
fun LoginScreen(
    banner: String?,
    error: String?,
    loading: Boolean,
    onSubmit: (String, String) -> Unit,
    onForgot: () -> Unit,
    onRegister: () -> Unit,
    onNfcLogin: () -> Unit,
) {
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val show = rememberSaveable { mutableStateOf(false) }
    AuthFrame {
        AuthScreenLoginContent(banner, error, onSubmit, loading, onForgot, onNfcLogin, onRegister, email, password, show)
    }
}

@Composable
fun RegisterScreen(
    authError: String?,
    authLoading: Boolean,
    onRegister: (String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val showPass = rememberSaveable { mutableStateOf(false) }
    val confirm = rememberSaveable { mutableStateOf("") }
    val showConfirm = rememberSaveable { mutableStateOf(false) }
    AuthFrame {
        RegisterScreenContent(authError, onRegister, authLoading, onBack, email, password, showPass, confirm, showConfirm)
    }
}

@Composable
fun ForgotPasswordScreen(
    forgotSent: Boolean,
    authError: String?,
    authLoading: Boolean,
    onForgot: (String) -> Unit,
    onBack: () -> Unit,
) {
    val email = rememberSaveable { mutableStateOf("") }
    AuthFrame { ForgotPasswordContent(email, forgotSent, authLoading, authError, onForgot, onBack) }
}

@Composable
fun ResetPasswordScreen(
    authError: String?,
    authLoading: Boolean,
    onReset: (String, String) -> Unit,
) {
    val password = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    val showPass = rememberSaveable { mutableStateOf(false) }
    val showConfirm = rememberSaveable { mutableStateOf(false) }
    AuthFrame {
        ResetPasswordFormContent(password, confirm, showPass, showConfirm, passwordScore(password.value), authError, authLoading, onReset)
    }
}

/**
 * One point each for 8+ characters, mixed case, a digit and a symbol: 0..4.
 */
internal fun passwordScore(password: String): Int = listOf(
    password.length >= 8,
    password.any { it.isLowerCase() } && password.any { it.isUpperCase() },
    password.any { it.isDigit() },
    password.any { !it.isLetterOrDigit() },
).count { it }

/**
 * Four segments, as many lit as the score, in red (weak), yellow (fair), blue (good) or green
 * (strong).
 */
@Composable
internal fun StrengthBar(score: Int) {
    val (color, label) = when {
        score <= 1 -> StatusRed to "Weak"
        score == 2 -> YellowFair to "Fair"
        score == 3 -> BlueGood to "Good"
        else -> StatusGreen to "Strong"
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            repeat(4) { i ->
                Box(Modifier.weight(1f).height(4.dp).background(if (i < score) color else Border, RoundedCornerShape(2.dp)))
            }
        }
        Text("Strength: $label", color = TextGray, fontSize = 11.sp, fontFamily = InterFamily, modifier = Modifier.padding(top = 4.dp))
    }
}
