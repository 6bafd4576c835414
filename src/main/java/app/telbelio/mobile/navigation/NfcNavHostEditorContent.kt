/*
 * Supplies the body of the card editor destination in a navigation host, as an object with the
 * composable signature that a destination's content takes. It reads the open editor from the
 * shared UI state on each composition. With none open, it leaves the route. Otherwise it renders
 * the editor screen from the state's fields and sends each user action to the view model, or to
 * the profile route for preview.
 */
package app.telbelio.mobile.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.telbelio.mobile.ui.AppViewModel
import app.telbelio.mobile.ui.UiState
import app.telbelio.mobile.ui.screens.dashboard.CardEditorScreen

internal class NfcNavHostEditorContent(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val uiState: State<UiState>,
) : @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val editor = uiState.value.editor
        // The pop sits in LaunchedEffect(Unit) so it runs once after entering this branch, not on
        // every recomposition; the early return keeps the screen from drawing without a card.
        if (editor == null) {
            // No card is open for editing, so leave the editor route.
            LaunchedEffect(Unit) { nav.popBackStack() }
            return@invoke
        }

        // Overrides system back for this destination, so a back press runs closeEditor instead of
        // the navigator's own pop.
        BackHandler(onBack = { vm.closeEditor() })
        CardEditorScreen(
            name = uiState.value.editorName,
            slug = editor.slug ?: "",
            targetUrl = uiState.value.editorTarget,
            mode = uiState.value.editorMode,
            vcard = uiState.value.editorVcard,
            quickLinks = uiState.value.quickLinks,
            saveToQuick = uiState.value.saveToQuick,
            quickLabel = uiState.value.quickLabel,
            onNameChange = EditorNameSetter(vm),
            onNameSave = { vm.saveName() },
            onTargetChange = EditorTargetSetter(vm),
            onMode = EditorModeSetter(vm),
            onVcard = EditorVcardSetter(vm),
            onQuickLabel = QuickLabelSetter(vm),
            onSaveToQuick = SaveToQuickSetter(vm),
            onSaveLink = { vm.saveDirectLink() },
            onApplyQuick = { vm.applyQuick(it) },
            onDeleteQuick = { vm.deleteQuick(it) },
            onSaveConfig = { vm.saveConfig() },
            onResetStats = { vm.resetStats(editor.id) },
            onWriteNfc = { vm.writeNfc(editor.slug ?: "") },
            onPreview = { editor.slug?.let { nav.navigate("profile/$it") } },
            onClose = { vm.closeEditor() },
        )
    }
}
