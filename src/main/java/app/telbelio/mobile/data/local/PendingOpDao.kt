/*
 * Room access to the queue of pending operations.
 */
package app.telbelio.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingOpDao {
    /**
     * Oldest first. The id breaks ties between operations created in the same millisecond.
     */
    @Query("SELECT * FROM pending_ops ORDER BY created_at ASC, id ASC") suspend fun fifo(): List<PendingOpEntity>
    /**
     * Returns the row id. An id of 0 lets Room generate a new one, so REPLACE acts only when an
     * existing id is passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun enqueue(op: PendingOpEntity): Long
    @Query("DELETE FROM pending_ops WHERE id = :id") suspend fun remove(id: Long)
    @Query("DELETE FROM pending_ops") suspend fun clear()
}
