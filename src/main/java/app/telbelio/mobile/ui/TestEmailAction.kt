/*
 * Queues a test email of the given type and reports every outcome as a toast; a blank recipient
 * skips the request.
 */
package app.telbelio.mobile.ui

internal suspend fun AppViewModel.testEmailAction(email: String, type: String) {
    if (email.isBlank()) {
        _ui.value = _ui.value.copy(toast = "Enter a recipient email.")
    } else {
        c.adminRepo.sendTest(email, type)
            .onSuccess { _ui.value = _ui.value.copy(toast = "Test queued.") }
            .onFailure { _ui.value = _ui.value.copy(toast = it.message ?: "Send failed") }
    }
}
