/*
 * Converts stored card JSON to a VCardData value and back, and turns the handles users type for
 * social and payment links into tappable URLs. Provider keys with labels, base-URL tables and icon
 * names are shared lookup data for these helpers. The link helpers choose a base by platform key
 * and prepend it to the cleaned handle when the value is not already a link. Parsing never throws:
 * blank, {} or malformed input yields an empty VCardData. A card slug can be read back out of a
 * pasted or scanned card link.
 */
package app.telbelio.mobile.data.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URI

const val SITE_ORIGIN = ""

/**
 * Pairs each stored payment platform key with its label; these keys are what paymentActionUrl and
 * paymentPlaceholder switch on.
 */
val PAYMENT_PROVIDERS = listOf(
    "venmo" to "Venmo",
    "cashapp" to "Cash App",
    "paypal" to "",
    "paypaldotme" to "",
    "zelle" to "Zelle",
    "applepay" to "Apple Pay",
    "googlepay" to "Google Pay",
    "stripe" to "Stripe",
    "square" to "Square",
    "buymeacoffee" to "Buy Me a Coffee",
    "kofi" to "",
    "patreon" to "Patreon",
    "revolut" to "Revolut",
    "wise" to "Wise",
    "chime" to "Chime",
    "facebookpay" to "Facebook Pay",
    "samsungpay" to "Samsung Pay",
)

/**
 * Names are matched case-sensitively against SOCIAL_BASE_URLS keys; Other has no entry there.
 */
val SOCIAL_PLATFORMS = listOf(
    "Instagram", "LinkedIn", "Twitter", "Facebook", "", "YouTube", "WhatsApp", "Other"
)

val OTHER_ICONS = listOf(
    "link", "globe", "mail", "phone", "message-circle", "camera", "music", "shopping-bag", "map-pin",
    "file-text", "video", "user", "banknote", "briefcase", "star", "heart"
)

/**
 * The handle is appended directly, so each base ends where the handle should begin.
 */
val SOCIAL_BASE_URLS = mapOf(
    "Instagram" to "https://instagram.com/",
    "LinkedIn" to "https://www.linkedin.com/",
    "Twitter" to "https://twitter.com/",
    "Facebook" to "https://facebook.com/",
    "" to "https://www.tiktok.com/@",
    "YouTube" to "https://youtube.com/",
    "WhatsApp" to "https://wa.me/"
)

/**
 * Keyed by lowercase platform; keys absent here fall back to ensureHttps. The cashapp base ends in
 * a literal $ because the handle's own $ is stripped first.
 */
val PAYMENT_BASE_URLS = mapOf(
    "venmo" to "https://venmo.com/",
    "cashapp" to "https://cash.app/\$",
    "paypal" to "https://paypal.com/paypalme/",
    "paypaldotme" to "https://paypal.me/",
    "stripe" to "https://buy.stripe.com/",
    "buymeacoffee" to "https://buymeacoffee.com/",
    "kofi" to "",
    "patreon" to "https://patreon.com/",
    "revolut" to "https://revolut.me/"
)

/**
 * parseCardSlug reads the slug back as the text after /card/.
 */
fun cardUrl(slug: String) = "https://tapcard.example/card/$slug"

/**
 * Reads the JSON loosely as a map, so missing fields become blank strings rather than failures.
 */
fun parseVCard(raw: String?): VCardData {
    // The literal strings {} and null are treated like blank input without calling Gson.
    if (raw.isNullOrBlank() || raw == "{}" || raw == "null") return VCardData()
    return try {
        // Gson returns untyped numbers as Double, so a numeric field such as 5 becomes the text
        // 5.0.
        val map = Gson().fromJson<Map<String, Any?>>(raw, object : TypeToken<Map<String, Any?>>() {}.type)
        VCardData(
            firstName = map["firstName"]?.toString() ?: "",
            lastName = map["lastName"]?.toString() ?: "",
            title = map["title"]?.toString() ?: "",
            company = map["company"]?.toString() ?: "",
            mobile = map["mobile"]?.toString() ?: "",
            work = map["work"]?.toString() ?: "",
            email = map["email"]?.toString() ?: "",
            website = map["website"]?.toString() ?: "",
            location = map["location"]?.toString() ?: "",
            socials = (map["socials"] as? List<*>)?.mapNotNull { o ->
                val m = o as? Map<String, Any?> ?: return@mapNotNull null
                // Non-object entries are dropped by mapNotNull; a missing platform becomes Other,
                // and icon stays null when absent.
                SocialLink(
                    platform = m["platform"]?.toString() ?: "Other",
                    url = m["url"]?.toString() ?: "",
                    icon = m["icon"]?.toString()
                )
            } ?: emptyList(),
            payments = (map["payments"] as? List<*>)?.mapNotNull { o ->
                val m = o as? Map<String, Any?> ?: return@mapNotNull null
                // Older entries store the platform under "provider"
                val platform = m["platform"]?.toString() ?: m["provider"]?.toString() ?: "venmo"
                // With neither key present, the platform defaults to venmo.
                PaymentLink(
                    platform = platform,
                    url = m["url"]?.toString() ?: ""
                )
            } ?: emptyList()
        )
    } catch (_: Throwable) {
        // Any parse failure, such as a top-level array, discards everything.
        VCardData()
    }
}

/**
 * Payments are written under platform, never provider.
 */
fun VCardData.toJson(): String = Gson().toJson(this)

/**
 * Expects a lowercase key, unlike paymentActionUrl, which lowercases the key itself.
 */
fun paymentPlaceholder(platform: String): String = when (platform) {
    "chime" -> "Phone number or \$Cashtag"
    "zelle" -> "Email or phone number"
    "applepay" -> "Phone number (e.g. +15551234567)"
    else -> "Username or link"
}

fun ensureHttps(url: String): String {
    val t = url.trim()
    if (t.isEmpty()) return t
    if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("") ||
        t.startsWith("mailto:") || t.startsWith("sms:") || t.startsWith("")
    ) return t
    return "https://$t"
}

fun paymentActionUrl(platform: String, url: String): String {
    val t = url.trim()
    if (t.isEmpty()) return t
    return when (platform.lowercase()) {
        "zelle" -> {
            when {
                t.startsWith("mailto:", true) || t.startsWith("", true) || t.startsWith("sms:", true) -> t
                t.contains("@") -> "mailto:$t"
                else -> {
                    // Keeps digits and plus signs; +1 (555) 123-4567 gives +15551234567, whose 12
                    // characters pass the 10-character check.
                    val digits = t.filter { it.isDigit() || it == '+' }
                    if (digits.length >= 10) "$digits" else ensureHttps(t)
                }
            }
        }
        "applepay" -> {
            when {
                t.startsWith("sms:", true) || t.startsWith("", true) -> t
                else -> {
                    val digits = t.filter { it.isDigit() || it == '+' }
                    // Any digit is enough here; +1 555-123-4567 gives sms:+15551234567, and text
                    // without digits is returned as typed.
                    if (digits.isNotEmpty()) "sms:$digits" else t
                }
            }
        }
        else -> {
            if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("sms:") || t.startsWith("") || t.startsWith("mailto:")) {
                t
            } else {
                // Strips one leading @ and then one $, so @$name becomes name.
                val clean = t.removePrefix("@").removePrefix("\$")
                val base = PAYMENT_BASE_URLS[platform.lowercase()]
                if (base != null) "$base$clean" else ensureHttps(t)
            }
        }
    }
}

fun socialActionUrl(platform: String, url: String): String {
    val t = url.trim()
    if (t.isEmpty()) return t
    if (t.startsWith("http://") || t.startsWith("https://") || t.startsWith("") ||
        t.startsWith("mailto:") || t.startsWith("sms:")
    ) return t
    // Only @ is stripped here; @jane becomes jane.
    val clean = t.removePrefix("@")
    // Looked up by exact name with no lowercasing; Other and unknown names fall back to
    // ensureHttps.
    val base = SOCIAL_BASE_URLS[platform]
    return if (base != null) "$base$clean" else ensureHttps(t)
}

/**
 * Returns everything after the first /card/, including further segments, or null when it is absent
 * or nothing follows it.
 */
fun parseCardSlug(raw: String): String? {
    val t = raw.trim()
    return try {
        if (t.startsWith("http")) {
            val uri = URI(t)
            val path = uri.path ?: ""
            // A URL whose path lacks /card/ gives null even if /card/ appears in its query.
            if (path.contains("/card/")) path.substringAfter("/card/").ifBlank { null } else null
        } else if (t.contains("/card/")) {
            t.substringAfter("/card/").ifBlank { null }
        } else null
    } catch (_: Exception) {
        // When URI rejects the text, for example because it contains spaces, the raw string is
        // searched, so a query stays in the slug.
        if (t.contains("/card/")) t.substringAfter("/card/").ifBlank { null } else null
    }
}
