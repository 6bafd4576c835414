package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.prefs.SecureStore
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps cookies in memory and persists them as a "name=value;..." string in [SecureStore]
 * so the session survives app restarts.
 */
class SessionCookieJar(private val store: SecureStore) : CookieJar {

    private val memory = mutableListOf<Cookie>()

    /**
     * Rebuilds cookies from the stored string; entries without "=" are skipped and ones the
     * builder rejects are dropped silently.
     */
    init {
        val raw = store.sessionCookie
        if (raw != null) {
            for (kv in raw.split(";").map { it.trim() }.filter { it.contains("=") }) {
                val name = kv.substringBefore("=")
                // Only the text after the first "=" is taken, so values containing "=" stay
                // intact.
                val value = kv.substringAfter("=")
                runCatching {
                    memory += Cookie.Builder()
                        .name(name).value(value)
                        .domain("tapcards.example")
                        .path("/")
                        .build()
                }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces any with the same name and domain, keeping one entry per pair; an
        // expired one only removes it.
        cookies.forEach { incoming ->
            memory.removeAll { it.name == incoming.name && it.domain == incoming.domain }
            if (incoming.expiresAt > System.currentTimeMillis()) memory += incoming
        }
        // Only name and value persist; domain, path and expiry are lost and restored as fixed
        // defaults on restart.
        val serial = memory.joinToString(";") { "${it.name}=${it.value}" }
        // A jar emptied by expired cookies clears the stored string too.
        store.sessionCookie = serial.ifBlank { null }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = memory.filter { it.matches(url) }

    @Synchronized
    fun clear() { memory.clear(); store.sessionCookie = null }
}
