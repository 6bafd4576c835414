/*
 * Keeps cards, saved links and view stats in sync between a remote API and a local database,
 * falling back to cached rows and then to mock data when the device is offline or a request fails.
 * Reads fetch from the network when connectivity reports online, replace the whole local table
 * with the result, and otherwise serve local rows. Writes go through mutate, which either sends
 * the action at once or stores it in a pending queue, then applies the local change and marks rows
 * dirty when queued. flushPending replays that queue under a mutex, and list calls it before
 * fetching. Claim calls need a connection and read their outcome from the redirect URL or the page
 * text.
 */
package app.telbelio.mobile.data.repo

import app.telbelio.mobile.ConnectivityWatcher
import app.telbelio.mobile.data.api.CardsApi
import app.telbelio.mobile.data.api.ClaimApi
import app.telbelio.mobile.data.local.CardViewCacheEntity
import app.telbelio.mobile.data.local.NfcDatabase
import app.telbelio.mobile.data.local.PendingOpEntity
import app.telbelio.mobile.data.local.toEntity
import app.telbelio.mobile.data.local.toRows
import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.StatsResponse
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.data.model.parseVCard
import app.telbelio.mobile.data.model.toJson
import app.telbelio.mobile.data.prefs.SecureStore
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CardsRepository(
    private val store: SecureStore,
    val db: NfcDatabase,
    private val api: CardsApi,
    private val claimApi: ClaimApi,
    private val connectivity: ConnectivityWatcher,
) {
    private val gson = Gson()
    private val flushLock = Mutex()

    /**
     * Returns the cards plus a flag that is true whenever they did not come from a successful
     * server fetch; with forceMockIfEmpty false, an empty cache yields an empty list instead of
     * mock cards.
     */
    suspend fun list(forceMockIfEmpty: Boolean = true): Pair<List<CardDto>, Boolean> = withContext(Dispatchers.IO) {
        val online = connectivity.isOnlineNow()
        if (online) {
            // Queued operations are replayed before the fetch, so the list already holds them.
            flushPending()
            runCatching { api.list() }.getOrNull()?.let { cards ->
                db.cards().clear()
                db.cards().upsertAll(cards.map { it.toEntity() })
                return@withContext cards to false
            }
        }
        val local = db.cards().all().map { it.toDto() }
        // Cached cards never count as live, whether the device is offline or the fetch failed.
        if (local.isNotEmpty()) return@withContext local to true
        if (forceMockIfEmpty) return@withContext MockData.cards to true
        emptyList<CardDto>() to true
    }

    /**
     * Same refresh-or-cache pattern as list, but with no staleness flag.
     */
    suspend fun savedLinks(): List<SavedLinkDto> = withContext(Dispatchers.IO) {
        if (connectivity.isOnlineNow()) {
            runCatching { api.savedLinks() }.getOrNull()?.let { links ->
                db.links().clear()
                db.links().upsertAll(links.map { it.toEntity() })
                return@withContext links
            }
        }
        // An empty cache yields MockData.links, so a table emptied by local deletes also shows the
        // mock links.
        db.links().all().map { it.toDto() }.ifEmpty { MockData.links }
    }

    suspend fun stats(cardId: Long): StatsResponse = withContext(Dispatchers.IO) {
        if (connectivity.isOnlineNow()) {
            runCatching { api.viewStats(id = cardId) }.getOrNull()?.let {
                // A response counts only when its error field is null; otherwise the cached data
                // is used as if the request had failed.
                if (it.error == null) {
                    db.views().clearCard(cardId)
                    // The card's cached view rows are replaced as a set, and a null url is stored
                    // as an empty string.
                    db.views().upsertAll(it.history.map { h -> CardViewCacheEntity(cardId = cardId, url = h.url ?: "", views = h.views) })
                    return@withContext it
                }
            }
        }
        val local = db.views().forCard(cardId)
        val fallback = db.cards().byId(cardId)
        // Mock stats appear only when there are no cached views and no cached card; otherwise
        // clicks come from the card row, or 0 when that row is missing.
        if (local.isEmpty() && fallback == null) MockData.stats(cardId)
        else StatsResponse(clicks = fallback?.clicks ?: 0L, history = local.toRows())
    }

    /**
     * Always returns success: either the server-created card or a queued local placeholder.
     */
    suspend fun createVirtual(name: String): Result<CardDto> = withContext(Dispatchers.IO) {
        val body = json("name" to name)
        if (connectivity.isOnlineNow()) {
            runCatching { api.mutate("create", body) }.getOrNull()?.let {
                if (it.success == true) {
                    // When the response has no id, the current epoch millis is used in its place.
                    val dto = CardDto(
                        id = it.id ?: System.currentTimeMillis(),
                        name = name,
                        slug = it.slug,
                        targetUrl = "",
                        mode = "link",
                        clicks = 0L,
                    )
                    db.cards().upsert(dto.toEntity())
                    return@withContext Result.success(dto)
                }
            }
        }
        // Reached when offline, when the request throws, or when success is not exactly true.
        enqueue("create", body)
        // Offline placeholder: negative id and a random local slug until the server confirms it
        val dto = CardDto(
            id = -System.currentTimeMillis(),
            name = name,
            slug = "local" + (0..7).joinToString("") { (('a'..'f') + ('0'..'9')).random().toString() },
            targetUrl = "",
            mode = "link",
            clicks = 0L,
        )
        // The placeholder slug is "local" plus 8 characters from a-f and 0-9, for example
        // "locala3f09c1e", which is 13 characters; dirty = 1 marks it as not yet confirmed.
        db.cards().upsert(dto.toEntity(dirty = 1))
        Result.success(dto)
    }

    suspend fun claimPhysical(name: String, secret: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Claiming a physical card requires a network connection."))
        val res = runCatching {
            // A blank name is sent as "My New Card", and the secret is trimmed before sending.
            api.mutate("claim", json("name" to name.ifBlank { "My New Card" }, "secret" to secret.trim()))
        }.getOrNull()
        if (res?.success == true) Result.success(Unit)
        else Result.failure(IllegalStateException(res?.error ?: "Invalid code or card already claimed"))
    }

    suspend fun claimBySlug(slug: String, secret: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Claim verify requires a network connection."))
        val res = runCatching { claimApi.claim(slug, secret) }.getOrNull()
        // The claim page redirects on success, so the final request URL tells the outcome
        val final = res?.raw()?.request?.url?.toString().orEmpty()
        // Reading the body is wrapped separately, so a failed read counts as an empty page.
        val html = runCatching { res?.body()?.string().orEmpty() }.getOrDefault("")
        if (final.contains("card_claimed") || final.contains("dashboard")) {
            Result.success(Unit)
        } else if (html.contains("Invalid Secret", ignoreCase = true)) {
            Result.failure(IllegalStateException("Invalid Secret Code."))
        } else if (html.contains("already been claimed", ignoreCase = true)) {
            Result.failure(IllegalStateException("This card has already been claimed."))
        } else {
            // When the page shows neither a success redirect nor a known error, the result comes
            // from the mutate API claim with the fixed name "NFC Card".
            claimPhysical("NFC Card", secret)
        }
    }

    suspend fun inspectClaim(slug: String): ClaimState = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext ClaimState.Offline
        val res = runCatching { claimApi.check(slug) }.getOrNull()
        val html = runCatching { res?.body()?.string().orEmpty() }.getOrDefault("")
        // Checks run in order and the first match wins: a page with both "already been claimed"
        // and "Secret Code" gives AlreadyClaimed. A failed request leaves the html empty, which
        // falls through to Ready.
        when {
            html.contains("already been claimed", ignoreCase = true) -> ClaimState.AlreadyClaimed
            html.contains("Card not found", ignoreCase = true) -> ClaimState.NotFound
            html.contains("Please login", ignoreCase = true) -> ClaimState.Guest
            html.contains("Secret Code", ignoreCase = true) -> ClaimState.Ready
            else -> ClaimState.Ready
        }
    }

    /**
     * Never uses the network. It tries a cached card with a vCard payload, then a mock card with
     * the same slug, then MockData.profileCard.
     */
    suspend fun loadPublicProfile(slug: String): Pair<CardDto, VCardData> = withContext(Dispatchers.IO) {
        val local = db.cards().bySlug(slug)?.toDto()
        if (local != null && local.hasVcardPayload()) {
            return@withContext local to parseVCard(local.vcardData)
        }
        MockData.cards.firstOrNull { it.slug == slug }?.let { return@withContext it to parseVCard(it.vcardData) }
        MockData.profileCard to parseVCard(MockData.profileCard.vcardData)
    }

    suspend fun rename(id: Long, name: String) = mutate("rename_card", json("id" to id, "name" to name)) { queued ->
        // The row is marked pending exactly when the operation was queued.
        db.cards().byId(id)?.let { db.cards().upsert(it.copy(name = name, dirty = if (queued) 1 else 0)) }
    }

    suspend fun saveLinkTarget(id: Long, url: String) = mutate("update_card_details", json("id" to id, "mode" to "link", "target_url" to url)) { queued ->
        db.cards().byId(id)?.let { db.cards().upsert(it.copy(targetUrl = url, mode = "link", dirty = if (queued) 1 else 0)) }
    }

    suspend fun saveVcard(id: Long, data: VCardData) = mutate(
        "update_card_details",
        JsonObject().apply {
            addProperty("id", id)
            addProperty("mode", "vcard")
            addProperty("target_url", "")
            // The vCard is serialized to a JSON string and sent as a string property, matching the
            // vcardData column stored locally.
            addProperty("vcard_data", data.toJson())
        },
    ) { queued ->
        db.cards().byId(id)?.let {
            db.cards().upsert(it.copy(mode = "vcard", targetUrl = "", vcardData = data.toJson(), dirty = if (queued) 1 else 0))
        }
    }

    /**
     * The local row gets the current epoch millis as its id whether or not the server accepted the
     * link, and a blank label becomes "Saved Link" in both the request and the row.
     */
    suspend fun saveQuickLink(url: String, label: String) = mutate("save_link", json("url" to url, "label" to label.ifBlank { "Saved Link" })) {
        db.links().upsert(
            SavedLinkDto(
                id = System.currentTimeMillis(),
                url = url,
                label = label.ifBlank { "Saved Link" }
            ).toEntity()
        )
    }

    suspend fun deleteQuickLink(id: Long) = mutate("delete_link", json("id" to id)) { db.links().delete(id) }

    /**
     * Changes nothing locally, but is still queued for replay when it cannot be sent.
     */
    suspend fun touchLink(id: Long) = mutate("touch_link", json("id" to id)) {
        // no-op
    }

    suspend fun resetStats(id: Long) = mutate("reset_stats", json("id" to id)) {
        // Clicks are zeroed without setting dirty, even when the reset was only queued.
        db.cards().byId(id)?.let { db.cards().upsert(it.copy(clicks = 0)) }
        db.views().clearCard(id)
    }

    // Sends the action when online; otherwise (or on failure) queues it. The local update runs either
    // way and is told whether the action was queued.
    private suspend fun mutate(action: String, body: JsonObject, after: suspend (queued: Boolean) -> Unit) {
        if (connectivity.isOnlineNow()) {
            val res = runCatching { api.mutate(action, body) }.getOrNull()
            // A thrown request becomes a null result here, so it is handled like an unsuccessful
            // response.
            if (res?.success == true) {
                after(false)
                return
            }
        }
        enqueue(action, body)
        after(true)
    }

    private suspend fun enqueue(action: String, body: JsonObject) {
        // The body is stored as JSON text and parsed back in flushPending.
        db.pending().enqueue(PendingOpEntity(action = action, payloadJson = body.toString()))
    }

    suspend fun flushPending() {
        if (!connectivity.isOnlineNow()) return
        // Operations are replayed oldest first. A failed one stays queued while later ones are
        // still sent, so dependent operations can reach the server out of order. One replay runs
        // at a time: the list refresh and the reconnect collector both start one.
        flushLock.withLock {
            db.pending().fifo().forEach { op ->
                val body = runCatching { JsonParser.parseString(op.payloadJson).asJsonObject }.getOrDefault(JsonObject())
                val res = runCatching { api.mutate(op.action, body) }.getOrNull()
                // Only successful operations leave the queue; failed ones are tried again on the
                // next flush.
                if (res?.success == true) db.pending().remove(op.id)
            }
        }
    }

    /**
     * Null becomes JSON null, numbers and booleans keep their types, and anything else is
     * stringified; for example, json("id" to 5L, "name" to "A") gives {"id":5,"name":"A"}.
     */
    private fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                null -> add(k, null)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }
}
