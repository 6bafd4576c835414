package app.telbelio.mobile.ui

internal suspend fun AppViewModel.showNotRecognized() {
    // Sets only the error field; other UI state stays as it was.
    _ui.value = _ui.value.copy(error = "NFC Card not recognized.")
}
