/*
 * Signs in after checking that both fields are non-blank, with authBusy set for the duration of
 * the call. Success stores the user, refreshes cards, resumes any pending claim and then calls
 * onOk; failure shows the error.
 */
package app.telbelio.mobile.ui

internal suspend fun AppViewModel.loginAction(email: String, password: String, onOk: () -> Unit) {
    if (email.isBlank() || password.isBlank()) {
        _ui.value = _ui.value.copy(authError = "Email and password required.")
    } else {
        _ui.value = _ui.value.copy(authBusy = true, authError = null)
        c.authRepo.login(email, password)
            .onSuccess {
                _ui.value = _ui.value.copy(authBusy = false, user = it, authError = null, banner = null)
                refreshCards()
                // A slug saved by selectCardBySlug while signed out is inspected here.
                val slug = _ui.value.claimSlug
                if (slug != null) inspectClaim(slug)
                onOk()
            }
            .onFailure {
                _ui.value = _ui.value.copy(authBusy = false, authError = it.message ?: "Invalid email or password.")
            }
    }
}
