/*
 * Turns the view model's createUser into a function value that takes an email string.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

internal class CreateUserFn(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(email: String) {
        vm.createUser(email)
    }
}
