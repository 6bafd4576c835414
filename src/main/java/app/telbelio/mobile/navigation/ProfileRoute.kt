/*
 * Loads the public profile for the slug from the back-stack entry and draws it only once the UI
 * state holds a card and profile pair. The brand name comes from the card, and the offline flag is
 * the inverse of the online state. Back pops this entry, and login moves to the login destination.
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
import app.telbelio.mobile.ui.screens.profile.PublicProfileScreen

internal class ProfileRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
    private val onlineState: State<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val slug = entry.arguments?.getString("slug").orEmpty()
        // This effect is registered before the early return below, so loading still starts while
        // the profile is null.
        LaunchedEffect(slug) { vm.loadProfile(slug) }
        // Draws nothing until the profile pair is loaded.
        val (card, profile) = uiState.value.profile ?: return
        PublicProfileScreen(
            profile = profile,
            brandName = card.displayName(),
            slug = slug,
            offline = !onlineState.value,
            onBackClick = remember(nav) { { nav.popBackStack() } },
            onLogin = remember(nav) {
                {
                    nav.navigate("login") {
                        // When a login entry is already on the back stack, the entries above it
                        // are popped and the entry itself is kept.
                        popUpTo("login") { inclusive = false }
                    }
                }
            },
        )
    }
}
