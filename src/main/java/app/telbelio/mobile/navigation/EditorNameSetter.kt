/*
 * Wraps AppViewModel.setEditorName as a (String) -> Unit function object for callback parameters.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

// Forwards to AppViewModel.setEditorName.
internal class EditorNameSetter(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(v: String) { vm.setEditorName(v) }
}
