/*
 * Opens the editor for the signed-in user's card whose slug matches case-insensitively; otherwise
 * it stores the slug as a claim, inspecting it now if signed in, or after login.
 */
package app.telbelio.mobile.ui

import app.telbelio.mobile.data.model.CardDto

internal suspend fun AppViewModel.selectCardBySlug(slug: String) {
    if (_ui.value.user != null) {
        val card = _ui.value.cards.firstOrNull { it.slug.equals(slug, true) }
        if (card != null) {
            openEditor(card)
        } else {
            _ui.value = _ui.value.copy(claimSlug = slug)
            inspectClaim(slug)
        }
    } else {
        _ui.value = _ui.value.copy(claimSlug = slug)
    }
}
