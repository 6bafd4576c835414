package app.telbelio.mobile.data.repo

import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.StatsResponse
import app.telbelio.mobile.data.model.StatsRow

/**
 * Sample fallback payloads used when the backend can't be reached.
 */
object MockData {
    /**
     * Kept as a JSON string because CardDto stores vcardData as text; a raw string has no escapes,
     * so the literal dollar sign is written as a template of the '$' character.
     */
    private val MOCK_VCARD = """
        {"firstName":"Jordan","lastName":"Sample","title":"Product Lead","company":"Demo Company",
         "mobile":"+15555550100","work":"+15555550101","email":"jordan@demo-site.example",
         "website":"https://demo-site.example","location":"Austin, TX",
         "socials":[{"platform":"LinkedIn","url":"https://www.linkedin.com/in/demo-user"},
                    {"platform":"Instagram","url":"https://instagram.com/demo.company"}],
         "payments":[{"platform":"venmo","url":"https://venmo.com/u/demo-user"},
                     {"platform":"cashapp","url":"https://cash.app/${'$'}demouser"}]}
    """.trimIndent()

    /** Sample profile card, also listed in [cards]. */
    val profileCard: CardDto = CardDto(id = 2, name = "Jordan Sample", slug = "demojordan", targetUrl = "",
        mode = "vcard", vcardData = MOCK_VCARD, clicks = 42)

    /**
     * Holds profileCard itself, so id 2 here and profileCard are the same object.
     */
    val cards: List<CardDto> = listOf(
        CardDto(id = 1, name = "Portfolio", slug = "demoport", targetUrl = "https://demo-site.example",
            mode = "link", vcardData = "", clicks = 128),
        profileCard,
        CardDto(id = 3, name = "Blank Card", slug = "demoblank", targetUrl = "",
            mode = "link", vcardData = "", clicks = 0),
    )

    fun stats(id: Long): StatsResponse {
        // Unknown ids fall back to 12 clicks, so stats(99) reports 12 while stats(1) reports 128.
        val clicks = cards.find { it.id == id }?.clicks ?: 12
        return StatsResponse(
            clicks = clicks,
            history = listOf(
                StatsRow("https://demo-site.example", 9),
                StatsRow("https://linkedin.com", 3),
            )
        )
    }

    /**
     * Both links carry the same second value, 1L.
     */
    val links: List<SavedLinkDto> = listOf(
        SavedLinkDto(1L, 1L, "https://demo-site.example", "Homepage"),
        SavedLinkDto(2L, 1L, "https://linkedin.com", "LinkedIn"),
    )
}
