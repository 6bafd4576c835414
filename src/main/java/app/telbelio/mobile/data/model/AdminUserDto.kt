/*
 * User record parsed by Gson from snake_case JSON keys.
 */
package app.telbelio.mobile.data.model

import com.google.gson.annotations.SerializedName

data class AdminUserDto(
  val id: Long = 0,
  val email: String? = null,
  @SerializedName("is_admin") val isAdmin: Int? = null,
  @SerializedName("created_at") val createdAt: String? = null,
  @SerializedName("last_login") val lastLogin: String? = null,
) {
  /**
   * Only the integer 1 counts as admin; null or any other value gives false.
   */
  val admin: Boolean get() = isAdmin == 1
}
