/*
 * Wraps the admin route's body in a callable class whose invoke receives the animation scope and
 * back-stack entry but reads neither. It reads the shared UiState, checks the user's admin flag,
 * and wires AdminScreen's callbacks to AppViewModel, either directly or through small function
 * objects built around the same view model. The open-card and logout paths also drive the
 * NavHostController.
 */
package app.telbelio.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.admin.AdminScreen

/**
 * Content of the `admin` [androidx.navigation.compose.composable] in [NfcNavHost].
 *
 * Only a signed-in admin gets [AdminScreen]; everyone else is sent back.
 * Inventory, admin users and the Brevo key are forwarded from [UiState],
 * and every admin callback goes to the matching [AppViewModel] method.
 */
internal class AdminNavContent(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val uiState: State<UiState>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        val user = uiState.value.user
        if (user == null || !user.isAdmin) {
            // The pop runs inside an effect keyed on Unit, so it fires once when this branch
            // enters composition rather than during composition itself. Returning right after it
            // means nothing is drawn for a non-admin user.
            LaunchedEffect(Unit) { nav.popBackStack() }
            return
        }
        // Here user is already non-null, so the -1L fallback for currentAdminUserId is not reached
        // from this branch. onLogout clears the whole back stack with popUpTo(0) inclusive before
        // opening login, so back cannot return to admin.
        AdminScreen(
            inventory = uiState.value.inventory,
            adminUsers = uiState.value.adminUsers,
            currentAdminUserId = uiState.value.user?.id ?: -1L,
            initialBrevoKey = uiState.value.brevoKey,
            onSaveBrevoKey = vm::saveBrevoKey,
            onClearBrevoKey = vm::clearBrevoKey,
            onTestEmail = { to, subj -> vm.testEmail(to, subj) },
            onProvisionAdmin = { name, count -> vm.provision(name, count) },
            onExportCsv = vm::exportCsv,
            onReissue = vm::reissue,
            onUpdateTarget = { id, url -> vm.updateTarget(id, url) },
            onWriteNfc = { slug, write, dryRun ->
                vm.writeNfc(slug, write, dryRun)
            },
            onOpenCard = { card ->
                vm.openEditor(card)
                nav.navigate("editor")
            },
            onImportCsvMappings = vm::importCsvMappings,
            onOpenInventory = vm::openInventory,
            onOpenAdminUsers = vm::openAdminUsers,
            onBack = { nav.popBackStack() },
            onLogout = {
                vm.logout { nav.navigate("login") { popUpTo(0){ inclusive = true } } }
            },
            onCreateUser = CreateUserFn(vm),
            onDeleteUser = DeleteUserFn(vm),
            onResetUser = ResetUserFn(vm),
            onDeleteCards = DeleteCardsFn(vm),
            onSaveSettings = SaveSettingsFn(vm),
            onSetBrevo = SetBrevoFn(vm),
        )
    }
}
