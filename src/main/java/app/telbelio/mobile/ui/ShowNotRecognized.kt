package app.telbelio.mobile.ui

internal suspend fun AppViewModel.showNotRecognized() {
    // Sets only the auth error field; other UI state stays as it was.
    _ui.value = _ui.value.copy(authError = "NFC Card not recognized.")
}
