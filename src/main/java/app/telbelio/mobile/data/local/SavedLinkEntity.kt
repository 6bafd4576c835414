/*
 * Room row for a saved link, keyed by the id taken from SavedLinkDto.
 */
package app.telbelio.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.telbelio.mobile.data.model.SavedLinkDto

@Entity(tableName = "saved_links")
data class SavedLinkEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "user_id") val userId: Long?,
    val url: String,
    val label: String,
    @ColumnInfo(name = "created_at") val createdAt: String?,
) {
    /**
     * Copies every column straight across, so a null url or label mapped in by toEntity comes back
     * as an empty string, not null.
     */
    fun toDto() = SavedLinkDto(id = id, userId = userId, url = url, label = label, createdAt = createdAt)
}
