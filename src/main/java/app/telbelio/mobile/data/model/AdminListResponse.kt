/*
 * Response envelope for a card list; every field may be absent.
 */
package app.telbelio.mobile.data.model

data class AdminListResponse(
  val success: Boolean? = null,
  val data: List<CardDto>? = null,
  val error: String? = null,
)
