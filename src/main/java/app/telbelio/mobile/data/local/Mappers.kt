/*
 * Turns network DTOs into Room entities, filling in defaults wherever a non-null column would
 * otherwise get null.
 */
package app.telbelio.mobile.data.local

import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.StatsRow

/**
 * A null slug, targetUrl or vcardData becomes an empty string, a null mode becomes "link" and null
 * clicks become 0. The name comes from displayName() rather than a raw field.
 */
fun CardDto.toEntity(dirty: Int = 0) = CardEntity(
    id = id,
    userId = userId,
    name = displayName(),
    slug = slug.orEmpty(),
    secretCode = secretCode,
    targetUrl = targetUrl.orEmpty(),
    mode = mode ?: "link",
    vcardData = vcardData.orEmpty(),
    clicks = clicks ?: 0,
    ownerEmail = ownerEmail,
    dirty = dirty,
    createdAt = createdAt,
)

/**
 * A null url or label becomes an empty string, while createdAt stays nullable.
 */
fun SavedLinkDto.toEntity() = SavedLinkEntity(
    id = id,
    userId = userId,
    url = url.orEmpty(),
    label = label.orEmpty(),
    createdAt = createdAt,
)

/** Cached per-URL views exposed as [StatsRow]. */
fun List<CardViewCacheEntity>.toRows() = map { StatsRow(url = it.url, views = it.views) }
