/*
 * Passes one Long id to the view model's deleteUser, packaged as a function value.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

internal class DeleteUserFn(private val vm: AppViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        vm.deleteUser(id)
    }
}
