/*
 * Room row in table "user", keyed by id; jwt may be null.
 */
package app.telbelio.mobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user")
data class UserEntity(
  @PrimaryKey val id: Long,
  val email: String,
  val isAdmin: Boolean,
  val jwt: String?,
  val lastLogin: Long,
)
