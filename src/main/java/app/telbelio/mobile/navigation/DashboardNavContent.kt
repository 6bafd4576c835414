/*
 * Draws the dashboard and its two sheets. The composable reads UI state and connectivity from
 * Compose State holders, passes card data to DashboardScreen, and turns each screen callback into
 * AppViewModel calls plus NavHostController routes. The add-card and stats sheets are drawn on top
 * of the screen only while ui.addOpen is true or ui.statsCard is non-null, so they open and close
 * through view-model state rather than through navigation.
 */
package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.dashboard.AddCardSheet
import app.telbelio.mobile.ui.screens.dashboard.DashboardScreen
import app.telbelio.mobile.ui.screens.dashboard.StatsSheet

/**
 * Dashboard screen with its add-card and stats sheets.
 */
class DashboardNavContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val uiState: State<UiState>,
    private val onlineState: State<Boolean>,
) {
    /**
     * The operator invoke lets an instance be called as instance(scope, entry), matching the shape
     * of a navigation destination's content lambda.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Reading through by makes composition track uiState and onlineState, so any
            // change recomposes this screen.
            val ui by uiState
            val online by onlineState
            // A null user counts as not admin. Logout navigates to login only in vm.logout's
            // callback, and it pops up to and including dashboard, so Back cannot return there.
            // onGoDashboard closes both sheets, and launchSingleTop avoids stacking a second
            // dashboard. A card with a null slug is written to NFC as an empty string.
            DashboardScreen(
                cards = ui.cards,
                loading = ui.loading,
                isAdmin = ui.user?.isAdmin == true,
                offline = !online,
                onLogout = { vm.logout { nav.navigate("login") { popUpTo("dashboard") { inclusive = true } } } },
                onOpenAdmin = { if (ui.user?.isAdmin == true) { vm.loadAdmin(); nav.navigate("admin") } },
                onGoDashboard = { vm.closeAdd(); vm.closeStats(); nav.navigate("dashboard") { launchSingleTop = true; restoreState = true } },
                onAddCard = { vm.openAdd() },
                onOpenEditor = { vm.openEditor(it); nav.navigate("editor") },
                onOpenStats = { vm.openStats(it) },
                onResetStats = { d -> vm.resetStats(d.id) },
                onWriteNfc = { d -> vm.writeNfc(d.slug ?: "") },
            )

            if (ui.addOpen) {
                // Closing goes through vm.closeAdd, so the sheet disappears only when the state it
                // reads changes.
                AddCardSheet(
                    onClose = { vm.closeAdd() },
                    onCreateVirtual = { vm.createVirtual(it) },
                    onClaimPhysical = { n, s -> vm.claimPhysical(n, s) },
                    claimError = ui.addClaimError,
                )
            }

            // The local copy lets the null check narrow the type and makes onReset reset the card
            // that is shown.
            val statsCard = ui.statsCard
            if (statsCard != null) StatsSheet(
                card = statsCard,
                stats = ui.stats,
                loading = ui.statsLoading,
                onClose = { vm.closeStats() },
                onReset = { vm.resetStats(statsCard.id) },
            )
    }
}
