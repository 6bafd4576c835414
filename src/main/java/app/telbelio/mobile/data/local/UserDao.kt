/*
 * Room access to the stored user.
 */
package app.telbelio.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    /**
     * Reads only the row with id 1, so it returns null if the stored user has any other id.
     */
    @Query("SELECT * FROM user WHERE id = 1") suspend fun current(): UserEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(user: UserEntity)
    @Query("DELETE FROM user") suspend fun clear()
}
