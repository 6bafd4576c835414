/*
 * Signs users in, registers them, resets passwords and signs them out against two server paths: a
 * JSON endpoint that returns a token and a form endpoint that sets a session cookie. Login and
 * register try both paths and succeed if either one works. They then probe the admin endpoints and
 * write the same session values to SecureStore and to a local user row. currentUser reads only the
 * stored session. Each network method checks connectivity first, runs on the IO dispatcher and
 * returns failures as Result values instead of throwing.
 */
package app.telbelio.mobile.data.repo

import app.telbelio.mobile.ConnectivityWatcher
import app.telbelio.mobile.data.api.AdminApi
import app.telbelio.mobile.data.api.JwtAuthApi
import app.telbelio.mobile.data.api.SessionAuthApi
import app.telbelio.mobile.data.api.SessionCookieJar
import app.telbelio.mobile.data.local.NfcDatabase
import app.telbelio.mobile.data.local.UserEntity
import app.telbelio.mobile.data.model.SessionUser
import app.telbelio.mobile.data.prefs.SecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val store: SecureStore,
    private val db: NfcDatabase,
    private val jwtApi: JwtAuthApi,
    private val sessionApi: SessionAuthApi,
    private val adminApi: AdminApi,
    private val cookieJar: SessionCookieJar,
    private val connectivity: ConnectivityWatcher,
) {

    /**
     * Returns null unless the store is logged in with a non-zero id and a non-null email, so a
     * stored session with id 0 counts as signed out.
     */
    fun currentUser(): SessionUser? =
        if (store.loggedIn) {
            val id = store.userId
            val email = store.email
            if (id != 0L && email != null) SessionUser(id, email, store.isAdmin, store.jwt) else null
        } else null

    /** Gets the JWT and the session cookie, then probes for admin rights. */
    suspend fun login(email: String, password: String): Result<SessionUser> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Login requires a network connection."))

        var jwt: String? = null
        var userId = 0L
        var userEmail = email
        // runCatching turns a thrown network error into null, so an exception and a rejected login
        // are handled alike; only a success flag with a non-blank token fills the JWT fields.
        val login = runCatching { jwtApi.login(body = mapOf("email" to email, "password" to password)) }.getOrNull()
        if (login?.success == true && !login.token.isNullOrBlank()) {
            jwt = login.token
            // A response without a user leaves the id at 0, which is filled in further down.
            userId = login.user?.id ?: 0L
            userEmail = login.user?.email ?: email
        }
        // Session cookie path (always attempted).
        val form = runCatching { sessionApi.loginForm(email = email, password = password) }.getOrNull()
        val finalUrl = form?.raw()?.request?.url?.toString().orEmpty()
        // The cookie path counts only if a response arrived and its final URL after redirects has
        // no "error=invalid"; it also needs a 2xx status or a URL containing "dashboard". For
        // example, a redirect ending at a login page with error=invalid fails even when the status
        // is 200.
        val cookieOk = form != null && !finalUrl.contains("error=invalid") && (form.isSuccessful || finalUrl.contains("dashboard"))

        // Login fails only when both paths failed; the JSON error text is preferred over the
        // generic message.
        if (!cookieOk && jwt == null) {
            return@withContext Result.failure(IllegalStateException(login?.error ?: "Invalid email or password."))
        }

        val isAdmin = detectAdmin()
        // The fallback id is the previously stored id, else the current millis modulo 1,000,000,
        // so 1700000123456 becomes 123456.
        if (userId == 0L) userId = store.userId.takeIf { it != 0L } ?: (System.currentTimeMillis() % 1_000_000)
        store.saveSession(userId, userEmail, jwt, isAdmin)
        db.users().upsert(UserEntity(userId, userEmail, isAdmin, jwt, System.currentTimeMillis()))
        Result.success(SessionUser(userId, userEmail, isAdmin, jwt))
    }

    suspend fun register(email: String, password: String, confirm: String): Result<SessionUser> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Registration requires a network connection."))
        // Client-side guards.
        if (password.length < 8) return@withContext Result.failure(IllegalStateException("Password must be at least 8 characters."))
        if (password != confirm) return@withContext Result.failure(IllegalStateException("Passwords do not match."))

        var jwt: String? = null
        var userId = 0L
        var userEmail = email

        // Try the JSON JWT register endpoint first.
        val reg = runCatching { jwtApi.register(body = mapOf("email" to email, "password" to password)) }.getOrNull()
        jwt = reg?.token
        val regHasToken = !jwt.isNullOrBlank()
        val regError = reg?.error

        // Email already taken.
        if (regError != null && regError.contains("exists", ignoreCase = true) && !regHasToken) {
            return@withContext Result.failure(IllegalStateException("An account with that email already exists."))
        }

        // Cookie path: a redirect to dashboard/claim, or a JWT token, counts as success.
        val form = runCatching { sessionApi.registerForm(email = email, password = password, confirm = confirm) }.getOrNull()
        // The body is read once into a string and reused by all the text checks below.
        val bodyText = form?.body()?.string().orEmpty()
        val finalUrl = form?.raw()?.request?.url?.toString().orEmpty()

        if (!regHasToken) {
            // The form body is also checked for "already exists", which covers the case where only
            // the form endpoint reports the duplicate.
            val looksLikeValidationError = bodyText.contains("already exists", ignoreCase = true) ||
                (regError.orEmpty().contains("exists", ignoreCase = true))
            if (looksLikeValidationError) {
                return@withContext Result.failure(IllegalStateException("An account with that email already exists."))
            }
        }

        // A cookie registration counts only if the response was 2xx and the body has neither "Go
        // back" nor "Invalid email". The final URL must also reach dashboard or claim, unless a
        // JWT is already held.
        val cookieWorked = form != null && form.isSuccessful &&
            !bodyText.contains("Go back", ignoreCase = true) &&
            !bodyText.contains("Invalid email", ignoreCase = true) &&
            (finalUrl.contains("dashboard") || finalUrl.contains("claim") || jwt != null)

        if (!regHasToken && !cookieWorked) {
            // The form body text picks the message, and the length rule is checked before the
            // mismatch rule.
            val msg = when {
                bodyText.contains("at least 8", ignoreCase = true) -> "Password must be at least 8 characters."
                bodyText.contains("do not match", ignoreCase = true) -> "Passwords do not match."
                else -> "Registration failed. Please try again."
            }
            return@withContext Result.failure(IllegalStateException(msg))
        }

        // Log in to resolve the JWT and the user id.
        val login = runCatching { jwtApi.login(body = mapOf("email" to email, "password" to password)) }.getOrNull()
        login?.token?.let { jwt = it }
        // The id comes first from login, then from the register response, then from millis modulo
        // 1,000,000. Unlike login, this path never reuses a stored id.
        userId = login?.user?.id ?: reg?.user?.id ?: (System.currentTimeMillis() % 1_000_000)
        val isAdmin = detectAdmin()
        store.saveSession(userId, userEmail, jwt, isAdmin)
        db.users().upsert(UserEntity(userId, userEmail, isAdmin, jwt, System.currentTimeMillis()))
        Result.success(SessionUser(userId, userEmail, isAdmin, jwt))
    }

    /** Sends the reset link. */
    suspend fun forgot(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Password reset email requires a network connection."))
        if (!email.contains("@")) return@withContext Result.failure(IllegalStateException("Please enter a valid email address."))
        // map discards the response, so any returned response is a success and only a thrown
        // exception fails.
        runCatching { sessionApi.forgot(email = email) }.map { }
    }

    suspend fun reset(token: String, password: String, confirm: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!connectivity.isOnlineNow()) return@withContext Result.failure(IllegalStateException("Reset requires a network connection."))
        if (password.length < 8) return@withContext Result.failure(IllegalStateException("Password must be at least 8 characters."))
        if (password != confirm) return@withContext Result.failure(IllegalStateException("Passwords do not match."))
        val resp = runCatching { sessionApi.reset(token = token, password = password, confirm = confirm) }
            .getOrElse { return@withContext Result.failure(IllegalStateException("Reset requires a network connection.")) }
        val finalUrl = resp.raw().request.url.toString()
        val body = runCatching { resp.body()?.string() }.getOrNull().orEmpty()
        // Error markers are looked for in both the final URL and the body, and the first branch
        // that matches wins.
        when {
            finalUrl.contains("error=short") || body.contains("error=short") ->
                Result.failure(IllegalStateException("Password must be at least 8 characters."))
            finalUrl.contains("error=mismatch") || body.contains("error=mismatch") ->
                Result.failure(IllegalStateException("Passwords do not match. Please try again."))
            finalUrl.contains("error=expired") || body.contains("error=expired") ||
                body.contains("already been used", ignoreCase = true) ->
                Result.failure(IllegalStateException("That reset link has expired or already been used."))
            else -> Result.success(Unit)
        }
    }

    /** Logout: clear JWT, cookies, and local caches. */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        // A failed server logout is ignored, so the cookies, the store and the users, cards, links
        // and pending tables are still cleared.
        runCatching { sessionApi.logout() }
        cookieJar.clear()
        store.clear()
        db.users().clear(); db.cards().clear(); db.links().clear(); db.pending().clear()
    }

    /** Admin check: true if either admin endpoint call succeeds. */
    private suspend fun detectAdmin(): Boolean =
        runCatching { adminApi.getSettings() }.isSuccess || runCatching { adminApi.listUsers() }.isSuccess
}
