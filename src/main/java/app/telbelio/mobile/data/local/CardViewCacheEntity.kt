package app.telbelio.mobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows carry their own generated key, so the same card and URL may appear more than once.
 */
@Entity(tableName = "card_views_cache")
data class CardViewCacheEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val cardId: Long,
    val url: String,
    val views: Long,
    val ts: Long = System.currentTimeMillis(),
)
