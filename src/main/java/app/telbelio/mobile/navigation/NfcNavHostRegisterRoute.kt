/*
 * Connects the register destination to RegisterScreen. The screen reads the auth error and busy
 * flags from the shared UiState, and submissions go to the view model. After a successful
 * registration the flow opens a pending claim if there is one, or the dashboard otherwise.
 */
package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.auth.RegisterScreen

// ── Register ──────────────────────────────────────────────────────────────────

internal class NfcNavHostRegisterRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = uiState.value
        RegisterScreen(
            authError  = state.authError,
            authLoading = state.authBusy,
            onRegister = { email, password, confirm ->
                vm.register(email, password, confirm) {
                    // Return to a pending claim if there is one; else dashboard.
                    val pending = vm.pendingClaimSlug()
                    // isNullOrBlank treats null, empty and whitespace-only slugs the same way, so
                    // a slug of "  " goes to the dashboard.
                    if (!pending.isNullOrBlank()) {
                        nav.navigate("claim/$pending") {
                            // Popping up to "login" inclusively removes the login and register
                            // entries, so Back cannot return to the auth screens. launchSingleTop
                            // avoids stacking a duplicate claim entry.
                            popUpTo("login") { inclusive = true }; launchSingleTop = true
                        }
                    } else {
                        nav.navigate("dashboard") { popUpTo("login") { inclusive = true } }
                    }
                }
            },
            onBack = { vm.clearAuthError(); nav.popBackStack() },
        )
    }
}
