/*
 * Wraps AppViewModel.setEditorTarget as a (String) -> Unit function object, usable wherever a
 * callback is expected.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

// Forwards to AppViewModel.setEditorTarget.
internal class EditorTargetSetter(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(v: String) { vm.setEditorTarget(v) }
}
