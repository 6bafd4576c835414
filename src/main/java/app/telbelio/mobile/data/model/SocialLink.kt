/*
 * Describes one link whose platform defaults to "Instagram", with an empty url and no icon.
 */
package app.telbelio.mobile.data.model

data class SocialLink(
    val platform: String = "Instagram",
    val url: String = "",
    val icon: String? = null
)
