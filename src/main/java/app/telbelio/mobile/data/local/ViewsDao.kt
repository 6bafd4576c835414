/*
 * Room access to cached views for one card: read them newest first by ts, bulk insert, or delete
 * that card's rows.
 */
package app.telbelio.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ViewsDao {
  @Query("SELECT * FROM card_views_cache WHERE cardId = :cardId ORDER BY ts DESC")
  suspend fun forCard(cardId: Long): List<CardViewCacheEntity>

  /**
   * Rows that collide on the entity's primary key replace the stored row instead of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(items: List<CardViewCacheEntity>)

  @Query("DELETE FROM card_views_cache WHERE cardId = :cardId")
  suspend fun clearCard(cardId: Long)
}
