/*
 * Drives sign-in, registration, forgotten password, reset and logout of MainActivity against the
 * fresh stub that AppTest starts for each test. A test first makes accounts straight on the stub
 * with token or storeSession, then launches the activity, acts through the typing and clicking
 * helpers, and checks both the screen and app.store. Cases the screens keep from a user go through
 * vm(), which needs a launched activity. The reset tests take a link from the stub's log and start
 * the app with it.
 */
package app.telbelio.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.telbelio.mobile.data.api.NetworkModule
import app.telbelio.mobile.data.api.SessionCookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-6: start, sign in, register, forgot, reset and log out, against the stub backend. */
class AuthTest : AppTest() {

    /**
     * No session is stored, so the login screen must appear, and before anything is typed the
     * first node showing Login must be disabled.
     */
    @Test fun startsOnLoginWhenSignedOut() {
        launch()
        waitForText("Setup via NFC Card")
        compose.onAllNodes(hasText("Login")).onFirst().assertIsNotEnabled()
    }

    @Test fun startsOnDashboardWithStoredSession() {
        storeSession("ann@example.com")
        launch()
        waitForText("My Cards")
    }

    @Test fun signInWithEmailAndPasswordOpensDashboard() {
        token("bob@example.com")
        launch()
        type("Email", "bob@example.com")
        type("Password", PASSWORD)
        click("Login")
        waitForText("My Cards")
        assertEquals("bob@example.com", app.store.email)
        // Both logins ran: a JWT and the form's session cookie.
        assertTrue(app.store.jwt!!.isNotBlank())
        assertTrue(app.store.sessionCookie!!.contains("PHPSESSID"))
        assertEquals(false, app.store.isAdmin)
        // Restored on the next start, the cookie goes to the backend's host alone.
        val jar = SessionCookieJar(app.store)
        assertEquals(1, jar.loadForRequest(NetworkModule.BASE.toHttpUrl()).size)
        assertTrue(jar.loadForRequest("https://elsewhere.example/".toHttpUrl()).isEmpty())
    }

    /**
     * ADMIN is the account AppTest gave BackendStub.start as administrator, so a plain sign-in
     * with it must reach the admin panel and store isAdmin as true.
     */
    @Test fun signInProbesAdminRights() {
        launch()
        type("Email", ADMIN)
        type("Password", PASSWORD)
        click("Login")
        waitForText("Admin Panel")
        assertEquals(true, app.store.isAdmin)
    }

    @Test fun wrongPasswordAndEmptyFieldShowTheirErrors() {
        token("cat@example.com")
        launch()
        type("Email", "cat@example.com")
        type("Password", "wrong-password")
        click("Login")
        waitForText("Invalid email or password.")
        assertNull(app.store.email)
        // The blank case goes straight to the view model, as the screens keep it from the user; an
        // email of one space must count as missing.
        vm().login(" ", "") {}
        waitForText("Email and password required.")
    }

    @Test fun registerSignsTheNewAccountIn() {
        launch()
        click("Create an account to manage your redirects.")
        type("Email", "dan@example.com")
        type("Password", "longenough1")
        type("Confirm Password", "longenough1")
        click("Create Account")
        waitForText("My Cards")
        assertEquals("dan@example.com", app.store.email)
        assertTrue(api("api/v1/auth.php?action=login", json("email" to "dan@example.com", "password" to "longenough1"))["success"].asBoolean)
    }

    /**
     * Only the mismatch goes through the form; the taken address, registered by token above, and
     * the short password are tried through the view model, and no attempt may leave an email
     * stored.
     */
    @Test fun registerRefusesMismatchShortPasswordAndTakenEmail() {
        token("eve@example.com")
        launch()
        click("Create an account to manage your redirects.")
        type("Email", "eve@example.com")
        type("Password", "longenough1")
        type("Confirm Password", "different11")
        click("Create Account")
        waitForText("Passwords do not match.")
        vm().register("eve@example.com", "longenough1", "longenough1") {}
        waitForText("An account with that email already exists.")
        vm().register("new@example.com", "short", "short") {}
        waitForText("Password must be at least 8 characters.")
        assertNull(app.store.email)
    }

    /**
     * The form must refuse this address; the good one is then sent through vm().forgot, and the
     * stub's log must hold the reset mail it would have sent.
     */
    @Test fun forgotPasswordSendsALinkAndRefusesABadAddress() {
        token("fay@example.com")
        launch()
        click("Forgot your password?")
        type("Email Address", "fay@example")
        click("Send Reset Link")
        waitForText("Please enter a valid email address.")
        vm().forgot("fay@example.com")
        waitForText("Check your inbox")
        assertTrue(log.any { it.startsWith("Password reset link for fay@example.com") })
    }

    /**
     * Posts to the stub's form endpoint auth.php with a default client, which keeps no cookies,
     * then returns the text after the first ': ' of the newest log line for that address; with no
     * such line, last throws and the test fails here.
     */
    private fun resetLink(email: String): String {
        val form = okhttp3.FormBody.Builder().add("action", "forgot_password").add("email", email).build()
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(stub.baseUrl() + "auth.php").post(form).build()).execute().close()
        return log.last { it.startsWith("Password reset link for $email") }.substringAfter(": ")
    }

    private fun openResetLink(link: String) {
        // The stub's link, as the mail app would hand it to the app.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java))
        waitForText("Choose a new password")
    }

    @Test fun resetPasswordFromTheLinkSignsInWithTheNewPassword() {
        token("gus@example.com")
        openResetLink(resetLink("gus@example.com"))
        type("New Password", "brandnew123")
        type("Confirm Password", "brandnew123")
        click("Set New Password")
        waitForText("Password updated! You can now log in.")
        assertTrue(api("api/v1/auth.php?action=login", json("email" to "gus@example.com", "password" to "brandnew123"))["success"].asBoolean)
    }

    @Test fun resetPasswordGivesMismatchShortAndExpiredMessages() {
        token("hal@example.com")
        val link = resetLink("hal@example.com")
        val token = Uri.parse(link).getQueryParameter("token")!!
        openResetLink(link)
        type("New Password", "brandnew123")
        type("Confirm Password", "brandnew124")
        click("Set New Password")
        waitForText("Passwords do not match. Please try again.")
        vm().resetPassword(token, "short", "short") {}
        waitForText("Password must be at least 8 characters.")
        // The server refuses a token that was already used.
        assertTrue(api("api/v1/auth.php?action=login", json("email" to "hal@example.com", "password" to PASSWORD))["success"].asBoolean)
        // This first valid reset spends the token; waitUntil polls the stub, letting the main
        // looper run, until the new password logs in, so the next call surely reuses a spent
        // token.
        vm().resetPassword(token, "brandnew123", "brandnew123") {}
        waitUntil { api("api/v1/auth.php?action=login", json("email" to "hal@example.com", "password" to "brandnew123"))["success"].asBoolean }
        // The reuse must be refused with the expired message and set resetTokenExpired in the view
        // model's UI state.
        vm().resetPassword(token, "another123", "another123") {}
        waitForText("That reset link has expired or already been used.")
        assertEquals(true, vm().ui.value.resetTokenExpired)
    }

    @Test fun logoutClearsSessionAndCachesAndReturnsToLogin() {
        storeSession("ivy@example.com")
        launch()
        waitForText("My Cards")
        // The first node with the text Logout is clicked as it is, without the click helper's
        // demand for a click action or its scroll.
        compose.onAllNodes(hasText("Logout")).onFirst().performClick()
        waitForText("Setup via NFC Card")
        assertNull(app.store.email)
        assertNull(app.store.sessionCookie)
        // The stub's log also records the requests it served, so the logout call must appear
        // there.
        assertTrue(log.any { it.contains("auth.php?action=logout") })
    }
}
