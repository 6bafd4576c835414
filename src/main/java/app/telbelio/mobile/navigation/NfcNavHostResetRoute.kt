/*
 * Connects the reset-password destination to ResetPasswordScreen, using the route's token argument
 * and the auth flags from the shared UiState. A successful reset goes back to login.
 */
package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.auth.ResetPasswordScreen

// ── Reset password ────────────────────────────────────────────────────────────

internal class NfcNavHostResetRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the "token" argument is absent, vm.resetPassword receives the fallback string
        // instead.
        val token   = entry.arguments?.getString("token") ?: ""
        val state   = uiState.value
        ResetPasswordScreen(
            authError   = state.authError,
            authLoading = state.authBusy,
            onReset     = { password, confirm ->
                vm.resetPassword(token, password, confirm) {
                    // Popping up to "login" inclusively removes the old login entry and everything
                    // above it, including this screen, so Back cannot reopen the reset form.
                    nav.navigate("login") { popUpTo("login") { inclusive = true } }
                }
            },
        )
    }
}
