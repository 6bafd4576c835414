package app.telbelio.mobile.data.model

/**
 * Contact card of a card in vcard mode, as parseVCard builds it and toJson stores it.
 */
data class VCardData(
    val firstName: String = "",
    val lastName: String = "",
    val title: String = "",
    val company: String = "",
    val mobile: String = "",
    val work: String = "",
    val email: String = "",
    val website: String = "",
    val location: String = "",
    val socials: List<SocialLink> = emptyList(),
    val payments: List<PaymentLink> = emptyList(),
)
