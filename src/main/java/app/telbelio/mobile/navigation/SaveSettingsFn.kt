/*
 * Wraps the view model's saveSettings as a function value that takes no arguments.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

internal class SaveSettingsFn(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.saveSettings()
    }
}
