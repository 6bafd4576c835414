/*
 * Passes the given key string to the view model's setBrevo, packaged as a function value.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

internal class SetBrevoFn(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(key: String): Unit = vm.setBrevo(key)
}
