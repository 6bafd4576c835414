package app.telbelio.mobile.data.repo

/**
 * Has no effect; calling it changes no state.
 */
private suspend fun CardsRepository.touchLink2() {
    // no-op
}
