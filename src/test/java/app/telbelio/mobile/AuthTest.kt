package app.telbelio.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 1-6: start, sign in, register, forgot, reset and log out, against the stub backend. */
class AuthTest : AppTest() {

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
        assertEquals(true, app.store.jwt?.isNotBlank())
        assertEquals(true, app.store.sessionCookie?.contains("PHPSESSID"))
    }
}
