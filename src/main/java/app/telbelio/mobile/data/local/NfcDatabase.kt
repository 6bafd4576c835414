/*
 * Room database holding users, cards, saved links, cached card views and pending operations, with
 * one DAO accessor for each.
 */
package app.telbelio.mobile.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * exportSchema is false, so no schema file is written. Any change to an entity's columns needs a
 * higher version.
 */
@Database(
    entities = [UserEntity::class, CardEntity::class, SavedLinkEntity::class,
        CardViewCacheEntity::class, PendingOpEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class NfcDatabase : RoomDatabase() {
    abstract fun users(): UserDao
    abstract fun cards(): CardDao
    abstract fun links(): SavedLinkDao
    abstract fun views(): ViewsDao
    abstract fun pending(): PendingOpDao
}
