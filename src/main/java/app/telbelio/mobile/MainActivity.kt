/*
 * Hosts the Compose navigation graph and routes incoming intents. A view intent with a token query
 * parameter becomes a pending reset route, and the three NFC discovery intents go to the view
 * model's NFC controller. handle runs once for the launch intent in onCreate and again for each
 * later intent in onNewIntent. While the activity is resumed, it follows the controller's mode
 * flow and turns reader mode on for any mode other than Idle and off for Idle.
 */
package app.telbelio.mobile

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.navigation.NfcNavHost
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.theme.TelbeLioTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    /** Token of a password-reset link that opened the app, until the nav graph has routed it. */
    private val resetToken = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TelbeLioTheme {
                val nav = rememberNavController()
                NfcNavHost(nav, vm)
                val token = resetToken.value
                // Keyed on the token, so a new link restarts the effect. Resetting to null
                // restarts it once more with nothing to do, which keeps a token from being routed
                // twice. A link ending in ?token=abc navigates to "reset?token=abc".
                LaunchedEffect(token) {
                    if (token != null) {
                        // Uri.encode keeps characters such as & or = inside the token from
                        // splitting the route's query.
                        nav.navigate("reset?token=" + Uri.encode(token))
                        resetToken.value = null
                    }
                }
            }
        }
        handle(intent)
        // Tags reach the controller through reader mode while a read or write waits for one.
        lifecycleScope.launch {
            // Collection stops when the activity leaves RESUMED and starts again on resume, so
            // reader mode is only switched while the activity is in the foreground.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                vm.nfc.mode.collect { mode ->
                    if (mode is NfcMode.Idle) vm.nfc.disableReaderMode(this@MainActivity)
                    else vm.nfc.enableReaderMode(this@MainActivity)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        when (intent?.action) {
            // A view intent with no data or no token parameter leaves any pending token unchanged.
            Intent.ACTION_VIEW -> intent.data?.getQueryParameter("token")?.let { resetToken.value = it }
            // A null intent, or any other action, is ignored.
            NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED ->
                vm.nfc.handleIntent(intent)
        }
    }
}
