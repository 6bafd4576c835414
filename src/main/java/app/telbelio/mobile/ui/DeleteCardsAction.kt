/*
 * Deletes cards then reloads admin data; empty lists are skipped.
 */
package app.telbelio.mobile.ui

internal suspend fun AppViewModel.deleteCardsAction(ids: List<Long>) {
    if (ids.isEmpty()) return
    c.adminRepo.deleteCards(ids)
    loadAdmin()
}
