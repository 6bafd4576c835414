/*
 * Room row for one card, keyed by the id carried over from CardDto rather than a generated one.
 */
package app.telbelio.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.telbelio.mobile.data.model.CardDto

/**
 * The dirty column defaults to 0 and is set through toEntity in Mappers; it is the only field that
 * has no counterpart in CardDto.
 */
@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "user_id") val userId: Long?,
    val name: String,
    val slug: String,
    @ColumnInfo(name = "secret_code") val secretCode: String?,
    @ColumnInfo(name = "target_url") val targetUrl: String,
    val mode: String,
    @ColumnInfo(name = "vcard_data") val vcardData: String,
    val clicks: Long,
    @ColumnInfo(name = "owner_email") val ownerEmail: String?,
    val dirty: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: String?,
) {
    /**
     * Copies every column straight into CardDto except dirty, so converting back drops that flag.
     */
    fun toDto() = CardDto(
        id = id,
        userId = userId,
        name = name,
        slug = slug,
        secretCode = secretCode,
        targetUrl = targetUrl,
        mode = mode,
        vcardData = vcardData,
        clicks = clicks,
        createdAt = createdAt,
        ownerEmail = ownerEmail,
    )
}
