/*
 * Room access to the cards table: lists all cards newest first, finds one by id or slug, inserts
 * or replaces rows, and wipes the table.
 */
package app.telbelio.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CardDao {
    @Query("SELECT * FROM cards ORDER BY created_at DESC") suspend fun all(): List<CardEntity>
    @Query("SELECT * FROM cards WHERE id = :id") suspend fun byId(id: Long): CardEntity?
    @Query("SELECT * FROM cards WHERE slug = :slug") suspend fun bySlug(slug: String): CardEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(item: CardEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(items: List<CardEntity>)
    /**
     * Unlike upsert, this changes only a row whose primary key already exists and inserts nothing.
     */
    @Update suspend fun update(item: CardEntity)
    @Query("DELETE FROM cards") suspend fun clear()
}
