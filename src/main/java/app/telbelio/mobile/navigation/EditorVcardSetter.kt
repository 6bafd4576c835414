/*
 * Wraps AppViewModel.setEditorVcard as a (VCardData) -> Unit function object, so the editor can
 * pass vCard edits as a callback.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.ui.AppViewModel

// Forwards to AppViewModel.setEditorVcard.
internal class EditorVcardSetter(private val vm: AppViewModel) : (VCardData) -> Unit {
    override fun invoke(v: VCardData) { vm.setEditorVcard(v) }
}
