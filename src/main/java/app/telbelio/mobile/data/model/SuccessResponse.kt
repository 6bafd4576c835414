/*
 * Every field is nullable and defaults to null, so an instance carries only whichever fields were
 * set.
 */
package app.telbelio.mobile.data.model

data class SuccessResponse(
    val success: Boolean? = null,
    val error: String? = null,
    val id: Long? = null,
    val slug: String? = null,
    val secret: String? = null,
    val created: List<CreatedCard>? = null
)
