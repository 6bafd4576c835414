/*
 * Room access to saved_links: lists links newest first, inserts or replaces one or many, deletes
 * one by id, or clears them all.
 */
package app.telbelio.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedLinkDao {
    /**
     * created_at is a nullable string, so rows sort by text comparison and those with null dates
     * come last.
     */
    @Query("SELECT * FROM saved_links ORDER BY created_at DESC") suspend fun all(): List<SavedLinkEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(item: SavedLinkEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(items: List<SavedLinkEntity>)
    @Query("DELETE FROM saved_links WHERE id = :id") suspend fun delete(id: Long)
    @Query("DELETE FROM saved_links") suspend fun clear()
}
