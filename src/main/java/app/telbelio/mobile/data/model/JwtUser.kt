/*
 * User in a login reply; id defaults to 0 and email to blank.
 */
package app.telbelio.mobile.data.model

data class JwtUser(
    val id: Long = 0,
    val email: String = ""
)
