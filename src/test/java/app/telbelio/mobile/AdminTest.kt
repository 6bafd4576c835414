/*
 * Drives the admin panel's three tabs through the screen, then checks each outcome on the stub
 * backend, either by calling it with an admin token or by reading the stub's log of the mails it
 * would have sent. Every test that opens the panel goes through openAdmin, which stores an admin
 * session before launch and waits for the user list. Any cards or extra accounts a test needs are
 * made on the stub before the app starts. Toasts are read from Robolectric's record of the latest
 * one, so each toast check waits for that exact text.
 */
package app.telbelio.mobile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import app.telbelio.mobile.data.nfc.NfcMode
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 21-23: the admin panel's inventory, users and e-mail settings, against the stub backend.
 * A tall screen keeps the panel's controls in view, where clicks land.
 */
@Config(qualifiers = "w400dp-h1600dp")
class AdminTest : AppTest() {

    /**
     * The provisioned card, a second account and a saved key all exist before the panel opens, so
     * its first load must show all three.
     */
    @Test fun adminPanelLoadsInventoryUsersAndBrevoKey() {
        val (slug, secret) = provision(1).single()
        token("ann@example.com")
        api("api/admin.php?action=save_settings", JsonObject().apply { add("settings", json("brevo_api_key" to "xkeysib-old")) }, token(ADMIN))
        openAdmin()
        waitForText("CARDS (1)")
        waitForText(slug)
        waitForText(secret)
        click("Users")
        // Two users: the admin, and the account that token() registered above.
        waitForText("USERS (2)")
        waitForText("$ADMIN (you)")
        waitForText("ann@example.com")
        click("Settings")
        waitForText("xkeysib-old")
    }

    /**
     * Asks for 80 cards; the panel's count and the stub's own list both stop at 50, all under the
     * typed name.
     */
    @Test fun generateCardsClampsQuantityTo50() {
        openAdmin()
        waitForText("No cards yet.")
        type("Card Name", "Event")
        // replace = true swaps out whatever the field already holds, where plain input would add
        // to it.
        type("Quantity", "80", replace = true)
        click("Generate Cards")
        waitForText("CARDS (50)")
        assertEquals(50, cards().size)
        assertTrue(cards().all { it["name"].asString == "Event" })
        waitForToast("Cards generated.")
    }

    @Test fun reissueSecretAndUpdateTarget() {
        val (slug, secret) = provision(1).single()
        openAdmin()
        waitForText(secret)
        clickIcon("Reissue secret")
        // The reissue runs asynchronously, so the test waits until the stub holds a new secret
        // before looking for it on screen.
        waitUntil { cards().single()["secret_code"].asString != secret }
        waitForText(cards().single()["secret_code"].asString)
        waitForToast("Secret reissued.")

        clickIcon("Edit target")
        type("Target URL", "https://example.com/new")
        click("Update Target")
        // target_url can be JSON null before an update; the takeIf keeps asString from failing on
        // it until a string arrives.
        waitUntil { cards().single()["target_url"]?.takeIf { it.isJsonPrimitive }?.asString == "https://example.com/new" }
        waitForText("https://example.com/new")
        // Changing the target leaves the card's slug as it was.
        assertEquals(slug, cards().single()["slug"].asString)
        waitForToast("Target updated.")
    }

    @Test fun writeTagThenOpenCardInEditor() {
        val (slug, _) = provision(1).single()
        openAdmin()
        waitForText(slug)
        clickIcon("Write NFC")
        // Write NFC only puts the NFC service into writing mode for this slug; no tag is tapped
        // here.
        waitUntil { app.nfc.mode.value is NfcMode.Writing }
        assertEquals(slug, (app.nfc.mode.value as NfcMode.Writing).slug)
        click("Cancel")
        waitUntil { app.nfc.mode.value == NfcMode.Idle }

        clickIcon("Open")
        waitForText("Edit Card")
    }

    @Test fun deleteSelectedCards() {
        val (kept, gone) = provision(2).map { it.first }
        openAdmin()
        waitForText("CARDS (2)")
        // The stub lists newest first, so the first row is the second card made.
        compose.onAllNodes(isToggleable())[0].performClick()
        click("Delete Selected (1)")
        waitForText("CARDS (1)")
        // Only the unticked, first-made card is left on the stub, and the deleted slug appears
        // nowhere on screen.
        assertEquals(listOf(kept), cards().map { it["slug"].asString })
        assertTrue(compose.onAllNodes(hasText(gone)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun deleteWithNothingSelectedSendsNothing() {
        provision(1)
        openAdmin()
        waitForText("CARDS (1)")
        // Baseline count of list requests, which the reload below must push past.
        val lists = log.count { "action=list_all" in it }
        click("Delete Selected (0)")
        // Reloading the tab sends a request after the click's, if it made one.
        click("Inventory")
        waitUntil { log.count { "action=list_all" in it } > lists }
        assertFalse(log.any { "action=delete_cards" in it })
        assertEquals(1, cards().size)
    }

    @Test fun exportInventoryAndImportMappings() {
        val (slug, secret) = provision(1).single()
        openAdmin()
        waitForText(slug)
        click("Export CSV")
        // The toast ends with the exported file's path, which the test strips out and reads back.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Exported 1 cards to ") == true }
        val path = ShadowToast.getTextOfLatestToast().removePrefix("Exported 1 cards to ")
        assertTrue(path.endsWith("inventory.csv"))
        val lines = File(path).readLines()
        assertEquals("\"id\",\"name\",\"slug\",\"secret_code\",\"target_url\",\"owner_email\",\"clicks\",\"created_at\"", lines[0])
        // One header line plus one row for the single card.
        assertEquals(2, lines.size)
        assertTrue(lines[1].contains("\"Batch\",\"$slug\",\"$secret\""))

        // A header line and an unknown slug are skipped.
        type("CSV Mappings", "slug,url\n$slug,https://example.com/mapped\nnosuchslug,https://example.com/x")
        click("Import CSV")
        waitForToast("Imported 1 mappings.")
        // Only the known slug's target changes, and the new URL shows in the list.
        assertEquals("https://example.com/mapped", cards().single()["target_url"].asString)
        waitForText("https://example.com/mapped")
    }

    /**
     * A plain user sees no way into the panel, and both the view model and the stub refuse admin
     * work.
     */
    @Test fun nonAdminIsTurnedAway() {
        val jwt = storeSession("ann@example.com")
        val scenario = launch()
        waitForText("My Cards")
        assertTrue(compose.onAllNodes(hasText("Admin Panel")).fetchSemanticsNodes().isEmpty())
        // The view model's admin load refuses a non-admin too.
        vm().loadAdmin()
        waitForToast("Admin access required.")
        assertEquals("Forbidden", get("api/admin.php?action=list_all", jwt).asJsonObject["error"].asString)
    }

    @Test fun createResetAndDeleteUser() {
        openAdmin()
        click("Users")
        waitForText("$ADMIN (you)")
        type("New User Email", "bob@example.com")
        click("Create User")
        waitUntil { log.any { it.startsWith("Welcome email to bob@example.com") } }
        // Everything after "temporary password " in the welcome-mail log line, trimmed, is the new
        // user's password.
        val password = log.first { it.startsWith("Welcome email to bob@example.com") }.substringAfter("temporary password ").trim()
        assertTrue(api("api/v1/auth.php?action=login", json("email" to "bob@example.com", "password" to password))["success"].asBoolean)
        waitForText("USERS (2)")
        waitForToast("User created. Welcome email sent.")

        // Rows follow the stub's order: the admin first, then Bob.
        compose.onAllNodes(hasContentDescription("Send password reset"))[1].performClick()
        waitUntil { log.any { it.startsWith("Password reset link for bob@example.com: ") && "reset_password.php?token=" in it } }
        waitForToast("Reset email sent.")

        compose.onAllNodes(hasContentDescription("Delete user"))[1].performClick()
        waitForText("USERS (1)")
        // Once Bob is deleted, the password that worked before no longer logs in.
        assertFalse(api("api/v1/auth.php?action=login", json("email" to "bob@example.com", "password" to password))["success"].asBoolean)
    }

    /**
     * The admin's own row comes first; its delete is refused before any request is sent, and the
     * admin can still log in.
     */
    @Test fun deletingYourselfIsRefused() {
        openAdmin()
        click("Users")
        waitForText("$ADMIN (you)")
        compose.onAllNodes(hasContentDescription("Delete user"))[0].performClick()
        waitForToast("Cannot delete yourself")
        assertFalse(log.any { "action=delete_user" in it })
        assertTrue(api("api/v1/auth.php?action=login", json("email" to ADMIN, "password" to PASSWORD))["success"].asBoolean)
        waitForText("$ADMIN (you)")
    }

    @Test fun saveKeySendTestEmailAndClearKey() {
        openAdmin()
        click("Settings")
        type("API Key", "xkeysib-123")
        click("Save Settings")
        waitUntil { brevoKey() == "xkeysib-123" }
        waitForToast("Settings saved.")

        type("Recipient", "ann@example.com")
        // The clicked option's text, reset, appears in brackets in the log line awaited below.
        click("reset")
        click("Send Test Email")
        waitUntil { log.any { it == "Test email (reset) to ann@example.com" } }
        waitForToast("Test queued.")

        click("Clear Key")
        waitUntil { brevoKey() == "" }
    }

    /**
     * A recipient of only spaces counts as blank: the app shows a toast and sends no request.
     */
    @Test fun blankTestRecipientIsRefused() {
        openAdmin()
        click("Settings")
        type("Recipient", "   ")
        click("Send Test Email")
        waitForToast("Enter a recipient email.")
        assertFalse(log.any { "action=send_test_email" in it })
    }

    /**
     * Only the most recent toast is compared, so a later toast would hide this one.
     */
    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun openAdmin() {
        // The session is stored before launch, so the app starts signed in as the admin.
        storeSession(ADMIN, admin = true)
        launch()
        click("Admin Panel")
        waitForText("Generate Cards")
        // Users and settings arrive together; typing before them would be overwritten.
        waitUntil { vm().ui.value.adminUsers.isNotEmpty() }
    }

    /**
     * Read straight from the stub as the admin, apart from what the panel shows.
     */
    private fun cards(): List<JsonObject> = get("api/admin.php?action=list_all", token(ADMIN)).asJsonArray.map { it.asJsonObject }

    private fun brevoKey() = api("api/admin.php?action=get_settings", token = token(ADMIN))["brevo_api_key"].asString

}
