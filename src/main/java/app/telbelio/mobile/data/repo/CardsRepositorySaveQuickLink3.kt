package app.telbelio.mobile.data.repo

import app.telbelio.mobile.data.local.toEntity
import app.telbelio.mobile.data.model.SavedLinkDto

/**
 * The current time in milliseconds becomes the id, so two saves within the same millisecond share
 * an id and the upsert overwrites the first.
 */
private suspend fun CardsRepository.saveQuickLink3(url: String, label: String) {
    db.links().upsert(
        SavedLinkDto(
            id = System.currentTimeMillis(),
            url = url,
            label = label.ifBlank { "Saved Link" }
        ).toEntity()
    )
}
