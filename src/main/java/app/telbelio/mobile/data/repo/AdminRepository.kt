/*
 * Wraps the admin API for the admin screens and runs every call on the IO dispatcher. The three
 * reads return fallback data instead of throwing. All writes go through post, which checks
 * connectivity first and turns the server's success flag and error text into a Result, so callers
 * only inspect that Result.
 */
package app.telbelio.mobile.data.repo

import app.telbelio.mobile.ConnectivityWatcher
import app.telbelio.mobile.data.api.AdminApi
import app.telbelio.mobile.data.model.AdminUserDto
import app.telbelio.mobile.data.model.CardDto
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminRepository(private val api: AdminApi, private val connectivity: ConnectivityWatcher) {
    // Falls back to demo data when offline or when the request fails.
    suspend fun inventory(): List<CardDto> = withContext(Dispatchers.IO) {
        // The online check skips the request entirely when offline. runCatching turns any
        // exception from listAll, including network errors, into the demo cards.
        if (connectivity.isOnlineNow()) runCatching { api.listAll() }.getOrElse { MockData.cards } else MockData.cards
    }

    // Falls back to demo users when offline or when the request fails.
    suspend fun users(): List<AdminUserDto> = withContext(Dispatchers.IO) {
        if (connectivity.isOnlineNow()) runCatching { api.listUsers() }.getOrElse { mockUsers() } else mockUsers()
    }

    /**
     * Unlike the other reads, this has no connectivity check. Any failure yields a one-entry map
     * with an empty key value.
     */
    suspend fun settings(): Map<String, String> = withContext(Dispatchers.IO) { runCatching { api.getSettings() }.getOrElse { mapOf("brevo_api_key" to "") } }
    suspend fun saveSettings(key: String): Result<Unit> = post("save_settings", JsonObject().apply { add("settings", JsonObject().apply { addProperty("brevo_api_key", key) }) })
    suspend fun sendTest(email: String, type: String): Result<Unit> = post("send_test_email", json("email" to email, "type" to type))
    /**
     * The quantity is clamped to 1..50 before sending, so 0 becomes 1 and 120 becomes 50.
     */
    suspend fun provision(name: String, qty: Int): Result<Unit> = post("create_card", json("name" to name, "qty" to qty.coerceIn(1, 50)))
    suspend fun reissue(id: Long): Result<Unit> = post("reissue_secret", json("id" to id))
    suspend fun updateTarget(id: Long, url: String): Result<Unit> = post("update_target", json("id" to id, "target_url" to url))
    suspend fun deleteCards(ids: List<Long>): Result<Unit> = post("delete_cards", JsonObject().apply { add("ids", JsonArray().apply { ids.forEach { add(it) } }) })
    suspend fun createUser(email: String): Result<Unit> = post("create_user", json("email" to email))
    suspend fun deleteUser(id: Long): Result<Unit> = post("delete_user", json("id" to id))
    suspend fun sendPasswordReset(id: Long): Result<Unit> = post("send_password_reset", json("id" to id))

    private suspend fun post(action: String, body: JsonObject): Result<Unit> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Admin actions require a network connection."))
        // A thrown exception becomes a null response, which the next line reports as "Request
        // failed".
        val response = runCatching { api.mutate(action, body) }.getOrNull()
        // A response with success false and no error text also yields "Request failed".
        if (response?.success == true) Result.success(Unit) else Result.failure(IllegalStateException(response?.error ?: "Request failed"))
    }

    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        // Numbers and Booleans stay typed JSON primitives, so ids remain numeric. Any other value,
        // including null, is stringified, so null is sent as the text "null".
        pairs.forEach { (k, v) -> when (v) { is Number -> addProperty(k, v); is Boolean -> addProperty(k, v); else -> addProperty(k, v.toString()) } }
    }

    private fun mockUsers(): List<AdminUserDto> = listOf(AdminUserDto(1, "admin@sample.example", 1, "2026-01-01", "2026-08-18"), AdminUserDto(2, "demo@sample.example", 0, "2026-03-01", "2026-08-10"))
}
