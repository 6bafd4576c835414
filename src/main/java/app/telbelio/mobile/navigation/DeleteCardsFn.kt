/*
 * Turns the view model's deleteCards into a function value that passes the list of Long ids
 * through.
 */
package app.telbelio.mobile.navigation

import app.telbelio.mobile.ui.AppViewModel

internal class DeleteCardsFn(private val vm: AppViewModel) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        vm.deleteCards(ids)
    }
}
