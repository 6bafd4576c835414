/*
 * Pair of nullable strings, slug and secret, both defaulting to null.
 */
package app.telbelio.mobile.data.model

data class CreatedCard(
  val slug: String? = null,
  val secret: String? = null,
)
