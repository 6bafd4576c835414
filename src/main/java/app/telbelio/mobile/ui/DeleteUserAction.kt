/*
 * Deletes a user unless the id is the signed-in user's own; success reloads admin data, and
 * failure shows the error message as a toast.
 */
package app.telbelio.mobile.ui

internal suspend fun AppViewModel.deleteUserAction(id: Long) {
    if (id == _ui.value.user?.id) {
        _ui.value = _ui.value.copy(toast = "Cannot delete yourself")
    } else {
        c.adminRepo.deleteUser(id)
            .onSuccess { loadAdmin() }
            .onFailure { _ui.value = _ui.value.copy(toast = it.message ?: "Delete failed") }
    }
}
