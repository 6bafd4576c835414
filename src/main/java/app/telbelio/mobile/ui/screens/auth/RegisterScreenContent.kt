/*
 * Renders a registration form whose field text and password-visibility flags live in MutableState
 * objects passed in by the caller, which owns and keeps them across recompositions. Each field
 * writes its edits straight back into its state, and the button hands the trimmed email, the
 * password and the confirmation to onRegister. The error banner and the button's loading look come
 * from parameters, and the sign-in link calls onLogin. Whether the two passwords match is not
 * checked in this function.
 */
package app.telbelio.mobile.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.components.Banner
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.PasswordField
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

// Registration form; the button stays disabled until the email and confirmation are filled in
// and the password has at least 8 characters.
@Composable
internal fun RegisterScreenContent(
    error: String?,
    onRegister: (String, String, String) -> Unit,
    loading: Boolean,
    onLogin: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    showPass: MutableState<Boolean>,
    confirm: MutableState<String>,
    showConfirm: MutableState<Boolean>
) {
    Column(
        Modifier.padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Create Account", color = TextWhite, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
        Spacer(Modifier.height(6.dp))
        Text("Join NFC WORLD today.", color = TextGray, fontSize = 13.sp)
        // The spacer sits inside the branch, so no gap is left above the fields when there is no
        // error.
        if (error != null) { Spacer(Modifier.height(12.dp)); Banner("err", error) }
        Spacer(Modifier.height(18.dp))
        // The email keyboard type with ImeAction.Next shows an email-friendly keyboard with a Next
        // key instead of Done.
        NfcTextField(
            email.value, { email.value = it }, "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The toggle flips showPass in place, so visibility survives recomposition because the
        // caller holds the state.
        PasswordField(
            password.value, { password.value = it }, "Password",
            visible = showPass.value, onToggle = { showPass.value = !showPass.value },
            placeholder = "Min. 8 characters",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // No keyboardOptions are passed here, so this field uses whatever default PasswordField
        // declares.
        PasswordField(
            confirm.value, { confirm.value = it }, "Confirm Password",
            visible = showConfirm.value, onToggle = { showConfirm.value = !showConfirm.value },
            placeholder = "Repeat password"
        )
        Spacer(Modifier.height(20.dp))
        // Only the email is trimmed. The password length is counted as typed, so "abcdefg " (7
        // letters and a space) passes the 8-character check, while an email of only spaces fails
        // isNotBlank.
        OrangeButton(
            "Create Account",
            { onRegister(email.value.trim(), password.value, confirm.value) },
            enabled = email.value.isNotBlank() && password.value.length >= 8 && confirm.value.isNotBlank(),
            loading = loading
        )
        Spacer(Modifier.height(12.dp))
        // The two Text children sit side by side inside the button, giving one tap target for the
        // whole sentence.
        TextButton(onLogin) {
            Text("Already have an account? ", color = TextGray, fontSize = 13.sp)
            Text("Sign In", color = Primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
