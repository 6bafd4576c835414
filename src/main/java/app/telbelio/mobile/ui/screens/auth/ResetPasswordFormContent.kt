/*
 * Lays out the reset-password form in one centred column: wordmark, subtitle, optional error
 * banner, two password fields, strength bar and submit button. The field text and both visibility
 * flags are MutableState objects passed in by the caller. Typing or toggling here writes straight
 * into the caller's state. Score, error and loading arrive as plain values, so they change only
 * when the caller recomposes this form with new ones.
 */
package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.components.Banner
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.PasswordField
import app.telbelio.mobile.ui.components.Wordmark
import app.telbelio.mobile.ui.theme.TextGray

/**
 * Takes state holders rather than plain values, so the onValueChange and onToggle lambdas can
 * change them. Reading .value in the body makes this composable recompose when any of them
 * changes.
 */
@Composable
internal fun ResetPasswordFormContent(
    password: MutableState<String>,
    confirm:  MutableState<String>,
    showPass: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>,
    score: Int,
    error: String?,
    loading: Boolean,
    onSubmit: (String, String) -> Unit,
) {
    Column(
        modifier            = Modifier.padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Wordmark(32)
        Text("Choose a new password", color = TextGray, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))
        // When error is null no banner is drawn, but the 8 dp spacer below is still added.
        error?.let { Banner(kind = "err", text = it) }
        Spacer(Modifier.height(8.dp))

        // Each field has its own visibility flag, showPass here and showConfirm below, so revealing
        // one password leaves the other masked.
        PasswordField(
            value         = password.value, onValueChange = { password.value = it },
            label         = "New Password",
            visible       = showPass.value, onToggle = { showPass.value = !showPass.value },
            placeholder   = "Min. 8 characters",
        )
        Spacer(Modifier.height(12.dp))
        // The confirm value is never compared with password here and does not affect whether the
        // button is enabled. onSubmit receives both strings as typed.
        PasswordField(
            value         = confirm.value, onValueChange = { confirm.value = it },
            label         = "Confirm Password",
            visible       = showConfirm.value, onToggle = { showConfirm.value = !showConfirm.value },
            placeholder   = "Repeat your password",
        )
        Spacer(Modifier.height(12.dp))
        // The score is passed through unchanged. This form never derives it from the password
        // itself.
        StrengthBar(score = score)
        Spacer(Modifier.height(16.dp))

        // Submit stays disabled until the new password has at least 8 characters
        OrangeButton(
            text      = "Set New Password",
            onClick   = { onSubmit(password.value, confirm.value) },
            loading   = loading,
            enabled   = password.value.length >= 8,
        )
    }
}
