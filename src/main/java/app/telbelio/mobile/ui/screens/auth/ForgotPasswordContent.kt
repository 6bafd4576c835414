/*
 * Renders a password-recovery screen that holds no state of its own: the caller owns the email
 * text and decides, through sent, loading and error, what is shown. The sent flag picks one of two
 * branches, a confirmation message or an entry form. The form writes each edit straight into the
 * caller's email state and hands the trimmed address to onSend. Both branches offer a back button
 * wired to onBack.
 */
package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.components.Banner
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.Wordmark
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

/**
 * Changes to the email field land in the caller's MutableState, so the caller still holds the
 * typed address when it flips sent to true.
 */
@Composable
internal fun ForgotPasswordContent(
    email: MutableState<String>,
    sent: Boolean,
    loading: Boolean,
    error: String?,
    onSend: (String) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Wordmark(fontSize = 32)
        Spacer(Modifier.height(6.dp))
        Text("Password Recovery", color = TextGray, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))

        // When sent is true, only the confirmation and the back button are drawn, with no field or
        // send button, so error is not shown in this branch.
        if (sent) {
            // Success state
            Text("Check your inbox", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "If an account exists for that email address, we've sent a password reset link. It expires in 1 hour.",
                color = TextGray, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Don't see it? Check your spam folder.",
                color = TextGray.copy(alpha = 0.7f), fontSize = 12.sp,
            )
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, null, Modifier.size(14.dp), tint = TextGray)
                Spacer(Modifier.width(4.dp))
                Text("Back to Sign In", color = TextGray, fontSize = 13.sp)
            }
        } else {
            // The banner is drawn only for a non-null error, but the spacer below it is always
            // added.
            if (error != null) Banner("err", error)
            Spacer(Modifier.height(8.dp))

            Text(
                "Enter the email address linked to your account and we'll send you a reset link.",
                color = TextGray, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))

            NfcTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = "Email Address",
                placeholder = "you@example.com",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
            )
            Spacer(Modifier.height(16.dp))

            OrangeButton(
                "Send Reset Link",
                loading = loading,
                enabled = email.value.contains("@"),
                onClick = { onSend(email.value.trim()) },
            )
            Spacer(Modifier.height(12.dp))

            // Same back control as in the success branch, so leaving always goes through onBack.
            TextButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, null, Modifier.size(14.dp), tint = TextGray)
                Spacer(Modifier.width(4.dp))
                Text("Back to Sign In", color = TextGray, fontSize = 13.sp)
            }
        }
    }
}
