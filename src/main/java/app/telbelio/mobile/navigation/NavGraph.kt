package app.telbelio.mobile.navigation

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.components.NfcScanOverlay

@Composable
fun NfcNavHost(nav: NavHostController, vm: AppViewModel) {
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val onlineState = vm.online.collectAsStateWithLifecycle()
    val ui by uiState
    val nfcMode by vm.nfcMode.collectAsStateWithLifecycle()
    val nfcStatus by vm.nfcStatus.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // One-shot toasts (shown each time one is raised, consumed immediately).
    val toastMsg = ui.toast
    // Keyed on the message text, so this reruns only when that text changes.
    LaunchedEffect(toastMsg) {
        vm.consumeToast()?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    // Open the claim route for a pending slug, unless a claim route is already
    // showing or an NFC scan is active.
    val claimSlug = ui.claimSlug
    LaunchedEffect(claimSlug) {
        // Reads the current state rather than the key, and does nothing when no slug is pending.
        val slug = ui.claimSlug ?: return@LaunchedEffect
        // With no current destination the empty route never starts with "claim", so navigation
        // goes ahead.
        val currentRoute = nav.currentDestination?.route ?: ""
        // The prefix check keeps claim routes from stacking. During a scan, the overlay's cancel
        // path opens the claim route instead.
        if (!currentRoute.startsWith("claim") && nfcMode is NfcMode.Idle) {
            nav.navigate("claim/$slug")
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = nav,
            // Chosen once: a new start destination would reset the back stack on sign-in or out.
            startDestination = remember { if (ui.user != null) "dashboard" else "login" },
        ) {
            composable("login", arguments = listOf(navArgument("banner") {
                type = NavType.StringType
                defaultValue = ""
                nullable = true
            })) { LoginNavContent(vm, nav, uiState)(this, it) }
            composable("register") { NfcNavHostRegisterRoute(vm, nav, uiState)(this, it) }
            composable("forgot") { NfcNavHostForgotRoute(vm, nav, uiState)(this, it) }
            composable(
                "reset?token={token}",
                arguments = listOf(navArgument("token") {
                    type = NavType.StringType
                    // A bare "reset" route gives an empty token.
                    defaultValue = ""
                })
            ) { NfcNavHostResetRoute(vm, nav, uiState)(this, it) }

            composable("dashboard") { DashboardNavContent(vm, nav, uiState, onlineState)(this, it) }
            composable("editor") { NfcNavHostEditorContent(nav, vm, uiState)(this, it) }
            composable(
                "claim/{slug}",
                arguments = listOf(navArgument("slug") { type = NavType.StringType })
            ) { ClaimRoute(vm, nav, uiState)(this, it) }

            // Profile view for a card slug.
            composable(
                "profile/{slug}",
                arguments = listOf(navArgument("slug") { type = NavType.StringType })
            ) { ProfileRoute(vm, nav, uiState, onlineState)(this, it) }

            composable("admin") { AdminNavContent(nav, vm, uiState)(this, it) }
        }

        // Full-screen NFC scan overlay while a scan is active. Cancelling stops the
        // scan and opens the claim route for a pending slug, if there is one.
        if (nfcMode !is NfcMode.Idle) {
            NfcScanOverlay(
                mode = nfcMode,
                status = nfcStatus,
                onCancel = {
                    val slugFromHint = vm.nfc.consumeSlug()
                    vm.cancelNfc()
                    if (slugFromHint != null) nav.navigate("claim/$slugFromHint")
                },
            )
        }

        // Auto-route: while reading, stop the scan once a slug is known. A signed-in
        // user's own card opens its profile (vCard with payload) or the editor;
        // anything else goes to the claim route.
        LaunchedEffect(nfcMode, nfcStatus) {
            // lastSlug is not an effect key. A newly found slug is seen only when nfcMode or
            // nfcStatus changes and this block reruns.
            if (nfcMode is NfcMode.Reading) {
                val found = vm.nfc.lastSlug.value
                if (!found.isNullOrBlank()) {
                    vm.cancelNfc()
                    // Slugs match case-insensitively, and the first matching card wins.
                    val mine = ui.cards.firstOrNull { it.slug.equals(found, ignoreCase = true) }
                    when {
                        // Branch order matters: the profile opens only for a vCard that has a
                        // payload, and other owned cards open in the editor.
                        mine != null && ui.user != null && mine.isVcard && mine.hasVcardPayload() ->
                            nav.navigate("profile/${mine.slug}")
                        mine != null && ui.user != null -> {
                            vm.openEditor(mine); nav.navigate("editor")
                        }
                        else -> nav.navigate("claim/$found")
                    }
                }
            }
        }
    }
}
