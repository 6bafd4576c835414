/*
 * Shows the claim screen for the slug taken from the back-stack entry, and asks the view model to
 * inspect that claim. The screen reads its state, error and busy flag from the shared UI state,
 * and it counts as signed in when a user is present. Its callbacks lead to login, to registration,
 * to linking with a secret, or to a new NFC read.
 */
package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.claim.ClaimScreen

internal class ClaimRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or slug becomes an empty string, and that value still reaches
        // inspectClaim and the screen.
        val slug = entry.arguments?.getString("slug").orEmpty()
        // Keyed on the slug, so the inspection runs again only when the slug changes, not on every
        // recomposition.
        LaunchedEffect(slug) { vm.inspectClaim(slug) }
        val ui = uiState.value
        val signedIn = ui.user != null

        // Each callback is remembered with vm and nav as keys, so the screen gets the same lambda
        // instance across recompositions.
        val onLogin = remember(vm, nav) {
            {
                vm.setBanner("configure")
                nav.navigate("login")
            }
        }
        val onRegister = remember(vm, nav) {
            {
                vm.openRegister()
                nav.navigate("register")
            }
        }
        // The dashboard navigation sits inside the lambda handed to linkClaim, so it does not run
        // directly after the call.
        val onSecret: (String) -> Unit = remember(vm, nav) {
            { secret: String ->
                vm.linkClaim(secret) {
                    nav.navigate("dashboard") {
                        // Clears the whole back stack, claim and login screens included, so Back
                        // cannot return to them.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }

        ClaimScreen(
            slug = slug,
            loggedIn = signedIn,
            state = ui.claimState,
            error = ui.claimError,
            loading = ui.authBusy,
            onLogin = onLogin,
            onRegister = onRegister,
            onLink = onSecret,
            onScanDifferent = remember(vm) { { vm.startNfcRead() } },
        )
    }
}
