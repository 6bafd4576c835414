/*
 * Gson maps the snake_case keys user_id and created_at onto these fields, and createdAt stays an
 * unparsed string.
 */
package app.telbelio.mobile.data.model

import com.google.gson.annotations.SerializedName

data class SavedLinkDto(
    val id: Long = 0,
    @SerializedName("user_id") val userId: Long? = null,
    val url: String? = null,
    val label: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
