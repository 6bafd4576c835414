/*
 * Wraps AppViewModel.setSaveToQuick as a (Boolean) -> Unit function object for toggle callbacks.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

// Forwards to AppViewModel.setSaveToQuick.
internal class SaveToQuickSetter(private val vm: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { vm.setSaveToQuick(v) }
}
