/*
 * Renders the screen for a tapped NFC card identified by slug and picks its content from the
 * ClaimState and loggedIn values passed in. The screen keeps no state except the typed secret
 * code. Every action goes back to the caller through the callbacks, and the caller also supplies
 * error and loading. The AlreadyClaimed, NotFound and Offline states show only a banner and a
 * button to scan a different card. Any other state shows either login and register choices or the
 * form for entering the secret code.
 */
package app.telbelio.mobile.ui.screens.claim

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.data.repo.ClaimState
import app.telbelio.mobile.ui.components.AuthBackground
import app.telbelio.mobile.ui.components.Banner
import app.telbelio.mobile.ui.components.DarkButton
import app.telbelio.mobile.ui.components.GlassPanel
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.components.OrDivider
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

@Composable
fun ClaimScreen(
    slug: String,
    loggedIn: Boolean,
    state: ClaimState,
    error: String?,
    loading: Boolean,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onLink: (String) -> Unit,
    onScanDifferent: () -> Unit,
) {
    // remember keeps the typed code across recompositions only while this screen stays in
    // composition, so it starts empty again whenever the screen is re-entered.
    var secret by remember { mutableStateOf("") }
    AuthBackground {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))
            GlassPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Setup Card", color = TextWhite, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
                    Text("You tapped a new NFC Card.", color = TextGray, fontSize = 13.sp)
                    Text("/card/$slug", color = Primary, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                    Spacer(Modifier.height(18.dp))

                    // Any ClaimState value other than the three listed below reaches the else
                    // branch, which shows the claim flow.
                    when (state) {
                        // These three branches ignore loggedIn and error, so they look the same to
                        // signed-in and anonymous users.
                        ClaimState.AlreadyClaimed -> {
                            Banner("err", "This card has already been claimed.")
                            Spacer(Modifier.height(12.dp))
                            DarkButton("Scan a different card", onClick = onScanDifferent)
                        }
                        ClaimState.NotFound -> {
                            Banner("err", "Card not found")
                            Spacer(Modifier.height(12.dp))
                            DarkButton("Scan a different card", onClick = onScanDifferent)
                        }
                        ClaimState.Offline -> {
                            Banner("warn", "Claim verify requires a network connection.")
                            Spacer(Modifier.height(12.dp))
                            DarkButton("Scan a different card", onClick = onScanDifferent)
                        }
                        else -> {
                            // The user must be signed in to claim a card, so the secret field and
                            // the link action appear only after the caller reports loggedIn as
                            // true.
                            if (!loggedIn) {
                                Text("Please login or register to claim this card.", color = TextWhite, fontSize = 14.sp, textAlign = TextAlign.Center)
                                Spacer(Modifier.height(16.dp))
                                OrangeButton("Login", onClick = onLogin)
                                Spacer(Modifier.height(10.dp))
                                DarkButton("Create Account", onClick = onRegister)
                                OrDivider()
                                DarkButton("Scanned Wrong Card?", onClick = onScanDifferent)
                            } else {
                                // The caller-supplied error is displayed only in this signed-in
                                // branch, above the secret field.
                                if (error != null) Banner("err", error)
                                Spacer(Modifier.height(8.dp))
                                // Every edit is upper-cased before it is stored, so the code
                                // always holds capitals. For example, typing "ab12" stores and
                                // shows "AB12".
                                NfcTextField(secret.uppercase(), { secret = it.uppercase() }, "Enter Secret Code", placeholder = "Check packaging")
                                Spacer(Modifier.height(16.dp))
                                // The button stays disabled while the code is empty or only
                                // whitespace, and surrounding spaces are removed before onLink is
                                // called. For example, " AB12 " is sent as "AB12".
                                OrangeButton("Link Card to Account", onClick = { onLink(secret.trim()) }, enabled = secret.isNotBlank(), loading = loading)
                                Spacer(Modifier.height(8.dp))
                                // This handler does not check loading, so the user can leave the
                                // screen even while a link request is in progress.
                                TextButton(onClick = onScanDifferent) { Text("Scanned Wrong Card?", color = TextGray, fontSize = 13.sp) }
                            }
                        }
                    }
                }
            }
        }
    }
}
