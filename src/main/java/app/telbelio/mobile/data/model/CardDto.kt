/*
 * Derives active status and display strings for a card from mode, targetUrl and vcardData.
 */
package app.telbelio.mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Card record. A card has ONE of: `target_url` (link) or `vcard_data` (vCard),
 * decided by `mode` ('link' | 'vcard').
 */
data class CardDto(
  val id: Long = 0,
  @SerializedName("user_id") val userId: Long? = null,
  val name: String? = null,
  val slug: String? = null,
  @SerializedName("secret_code") val secretCode: String? = null,
  @SerializedName("target_url") val targetUrl: String? = null,
  val mode: String? = null, // 'link' | 'vcard'
  @SerializedName("vcard_data") val vcardData: String? = null,
  val clicks: Long? = null,
  @SerializedName("created_at") val createdAt: String? = null,
  @SerializedName("owner_email") val ownerEmail: String? = null,
) {
  /**
   * A null mode defaults to link, so only exactly "vcard" is true.
   */
  val isVcard: Boolean get() = (mode ?: "link") == "vcard"
  /**
   * Needs vcard mode and a trimmed vcardData that is non-empty and not "{}" or "null"; e.g. " {} "
   * gives false.
   */
  fun hasVcardPayload(): Boolean =
    !vcardData?.trim().isNullOrEmpty() && isVcard && vcardData!!.trim() != "{}" && vcardData!!.trim() != "null"
  /**
   * A non-blank targetUrl makes the card active even in vcard mode.
   */
  val isActive: Boolean get() = !targetUrl.isNullOrBlank() || hasVcardPayload()
  fun statusText(): String = if (isActive) "Active" else if (isVcard) "No Contact Set" else "No Target Set"
  /**
   * In vcard mode targetUrl is ignored; in link mode a blank URL shows Not configured.
   */
  fun targetLine(): String =
    if (isVcard) if (hasVcardPayload()) "Contact Profile" else "Not configured"
    else if (targetUrl.isNullOrBlank()) "Not configured" else targetUrl
  fun displayName(): String = if (name.isNullOrBlank()) "Untitled Card" else name
}
