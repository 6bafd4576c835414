/*
 * Wraps AppViewModel.setQuickLabel as a (String) -> Unit function object for callback parameters.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

// Forwards to AppViewModel.setQuickLabel.
internal class QuickLabelSetter(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(v: String) { vm.setQuickLabel(v) }
}
