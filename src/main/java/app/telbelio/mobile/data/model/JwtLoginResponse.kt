/*
 * Login reply fields; any may be absent, so each defaults to null.
 */
package app.telbelio.mobile.data.model

data class JwtLoginResponse(
    val success: Boolean? = null,
    val token: String? = null,
    val user: JwtUser? = null,
    val error: String? = null
)
