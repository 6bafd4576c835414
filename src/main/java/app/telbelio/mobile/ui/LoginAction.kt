package app.telbelio.mobile.ui

internal suspend fun AppViewModel.loginAction(email: String, password: String, onOk: () -> Unit) {
    if (email.isBlank() || password.isBlank()) {
        _ui.value = _ui.value.copy(error = "Email and password required.")
    } else {
        _ui.value = _ui.value.copy(busy = true, error = null)
        c.authRepo.login(email, password)
            .onSuccess {
                _ui.value = _ui.value.copy(busy = false, user = it, error = null, notice = null)
                refreshCards()
                // A slug saved while signed out is inspected once the user is set.
                val slug = _ui.value.claimSlug
                if (slug != null) inspectClaim(slug)
                // onOk runs only on success, after the refresh and claim check.
                onOk()
            }
            .onFailure {
                _ui.value = _ui.value.copy(busy = false, error = it.message ?: "Invalid email or password.")
            }
    }
}
