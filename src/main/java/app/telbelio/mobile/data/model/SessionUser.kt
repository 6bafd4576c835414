/*
 * Holds a user's id and email, an admin flag defaulting to false, and an optional jwt.
 */
package app.telbelio.mobile.data.model

data class SessionUser(
    val id: Long,
    val email: String,
    val isAdmin: Boolean = false,
    val jwt: String? = null
)
