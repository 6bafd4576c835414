package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.auth.ForgotPasswordScreen

// ── Forgot password ───────────────────────────────────────────────────────────

internal class NfcNavHostForgotRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // One read per composition, so authError and resetTokenExpired come from the same snapshot.
        val state = uiState.value
        // Without another auth error, a stale/used reset link surfaces as an
        // expired-link message so the user can request a fresh one.
        val error = state.authError ?: if (state.resetTokenExpired) {
            "That reset link has expired or already been used. Please request a new one."
        } else null
        // Back clears authError before popping so the message does not carry over to the screen
        // underneath, which reads the same shared UiState.
        ForgotPasswordScreen(
            forgotSent  = state.forgotSent,
            authError   = error,
            authLoading = state.authBusy,
            onForgot    = { email -> vm.forgot(email) },
            onBack      = { vm.clearAuthError(); nav.popBackStack() },
        )
    }
}
