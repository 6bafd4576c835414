package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.auth.LoginScreen

/**
 * Content of the `login` [androidx.navigation.compose.composable]
 * inside [NfcNavHost]. Takes the banner from the route argument, falling
 * back to the state's login banner, and forwards every callback to the
 * matching [AppViewModel] entry point.
 */
internal class LoginNavContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A blank banner argument counts as absent, so an empty route value falls back to the
        // state's login banner.
        val urlBanner = entry.arguments?.getString("banner")?.takeIf { it.isNotBlank() }
        LoginScreen(
            banner = urlBanner ?: uiState.value.banner,
            error = uiState.value.authError,
            loading = uiState.value.authBusy,
            onSubmit = { email, pw ->
                vm.login(email, pw) {
                    // A pending claim opens its claim screen instead of
                    // the dashboard.
                    val pendingSlug = vm.pendingClaimSlug()
                    // A blank slug would build the route "claim/", so it goes to the dashboard
                    // instead.
                    if (!pendingSlug.isNullOrBlank()) {
                        nav.navigate("claim/$pendingSlug") {
                            // Removing login from the stack stops Back from returning to it after
                            // sign-in.
                            popUpTo("login") { inclusive = true }
                            // A claim screen already on top is reused rather than stacked again.
                            launchSingleTop = true
                        }
                    } else {
                        nav.navigate("dashboard") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                }
            },
            onForgot = { vm.openForgot(); nav.navigate("forgot") },
            onRegister = { vm.openRegister(); nav.navigate("register") },
            onNfcLogin = { vm.startNfcRead() },
        )
    }
}
