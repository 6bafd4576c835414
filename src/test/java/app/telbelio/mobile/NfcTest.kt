/*
 * Exercises the app's NFC paths under Robolectric: reading a card's URL from a tag, writing it to
 * tags, and claiming an unowned card found that way. Tags reach the app in two ways. tap() hands a
 * ShadowNdefTag tag to the shadow adapter while the app waits in reader mode, and ndefIntent()
 * builds the NDEF intent that launches or re-enters MainActivity. Outcomes are read from the
 * screen, from the app's NFC mode and status, from the URLs and lock flag that ShadowNdefTag
 * reports, and from the stub backend. Cards and accounts are made on the stub before launch.
 */
package app.telbelio.mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Parcelable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.telbelio.mobile.data.model.cardUrl
import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.data.nfc.NfcStatus
import app.telbelio.mobile.ui.AppViewModel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter

/** Jobs 17-19: reading card tags, writing them, and claiming a card found on a tag. */
@Config(shadows = [ShadowNdefTag::class])
class NfcTest : AppTest() {

    /**
     * Runs before each test and before any launch, so the app starts on a device whose adapter and
     * package manager both report NFC; the tag shadow is reset first.
     */
    @Before fun nfcHardware() {
        ShadowNdefTag.reset()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /** Holds the tag to the phone while the app waits for one in reader mode. */
    private fun tap(tag: Tag) = shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag)

    /** The intent Android sends when a tag holding the URL is tapped outside reader mode. */
    private fun ndefIntent(url: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(context, MainActivity::class.java)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(NdefMessage(NdefRecord.createUri(url))))

    /**
     * Checks at once without waiting, so it only holds after an earlier wait has seen the new
     * screen.
     */
    private fun assertGone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().let { assertTrue("$text shown", it.isEmpty()) }

    // ── Job 17: read ────────────────────────────────────────────────────

    @Test fun setupViaNfcRoutesUnclaimedCardToClaimScreen() {
        // A freshly provisioned card has no owner, so scanning it leads to the claim screen.
        val (slug, _) = provision().single()
        launch()
        click("Setup via NFC Card")
        waitForText("Ready to Scan")
        tap(ShadowNdefTag.tag(cardUrl(slug)))
        waitForText("Setup Card")
        waitForText("/card/$slug")
        // Reading the tag ends reader mode, leaving the mode Idle.
        assertEquals(NfcMode.Idle, app.nfc.mode.value)
        assertGone("Ready to Scan")
    }

    @Test fun ownCardOpensEditorOrContactProfile() {
        val jwt = storeSession("ann@example.com")
        val plain = createCard(jwt, "Desk")["slug"].asString
        val contact = createCard(jwt, "Contact")
        val vcard = contact["slug"].asString
        // Turns the second card into a contact card whose first and last name the profile must
        // show.
        api("api/cards.php?action=update_card_details",
            json("id" to contact["id"].asLong, "mode" to "vcard", "vcard_data" to """{"firstName":"Ann","lastName":"Lee"}"""), jwt)
        val scenario = launch()
        waitForText("Contact")
        // Tapped while the app is open: the tag arrives as an NDEF intent.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, ndefIntent(cardUrl(plain))) }
        // The signed-in user's plain card opens in its editor.
        waitForText("Edit Card")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, ndefIntent(cardUrl(vcard))) }
        // The contact card opens a profile that shows the stored first and last name joined.
        waitForText("Ann Lee")
        waitForText("/card/$vcard")
    }

    @Test fun unrecognizedTagAsksForRetryThenReportsOnLogin() {
        launch()
        click("Setup via NFC Card")
        waitForText("Ready to Scan")
        // A tag built with a null URL is not recognized; the screen offers a retry instead of
        // leaving reader mode.
        tap(ShadowNdefTag.tag(null))
        waitForText("Retry…")
        click("Cancel")
        // Cancelling after the failed read reports it and returns the NFC mode to Idle.
        waitForText("NFC Card not recognized.")
        assertGone("Retry…")
        assertEquals(NfcMode.Idle, app.nfc.mode.value)
    }

    // ── Job 18: write ───────────────────────────────────────────────────

    @Test fun writeNfcPutsCardUrlOnEachTagInBatch() {
        val slug = createCard(storeSession("ann@example.com"), "Desk")["slug"].asString
        launch()
        waitForText("Desk")
        clickIcon("Write NFC")
        waitForText("Tap Tag…")
        // The tag already holds another URL; after the write, only the card's URL is recorded.
        tap(ShadowNdefTag.tag("https://old.example/"))
        waitForText("Success! Next?")
        assertEquals(listOf(cardUrl(slug)), ShadowNdefTag.writtenUrls())
        // After a short pause the prompt waits for the next tag.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // In batch mode the status returns to TapTag instead of ending the write.
        assertEquals(NfcStatus.TapTag, app.nfc.status.value)
        waitForText("Tap Tag…")
        // A second tag in the same batch gets the same card URL.
        tap(ShadowNdefTag.tag(null))
        waitForText("Success! Next?")
        assertEquals(listOf(cardUrl(slug), cardUrl(slug)), ShadowNdefTag.writtenUrls())
        // A batch write without lock leaves the tags unlocked.
        assertEquals(false, ShadowNdefTag.locked)
    }

    @Test fun singleLockedWriteRetriesOnReadOnlyTagThenLocksAndEnds() {
        val slug = createCard(storeSession("ann@example.com"), "Desk")["slug"].asString
        val scenario = launch()
        waitForText("Desk")
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // Called on the view model directly, with batch off and lock on.
        vm.writeNfc(slug, batch = false, lock = true)
        waitForText("Tap Tag…")
        // A tag built as not writable makes the write fail without recording a URL, and the prompt
        // asks for a retry.
        tap(ShadowNdefTag.tag(null, writable = false))
        waitForText("Retry…")
        assertEquals(emptyList<String>(), ShadowNdefTag.writtenUrls())
        // The retry on a writable tag both writes the URL and locks the tag.
        tap(ShadowNdefTag.tag(null))
        waitForText("Success! Next?")
        assertEquals(listOf(cardUrl(slug)), ShadowNdefTag.writtenUrls())
        assertTrue(ShadowNdefTag.locked)
        // Without batch, the pause after success ends writing: the mode goes Idle and the card
        // list returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(NfcMode.Idle, app.nfc.mode.value)
        waitForText("My Cards")
        assertGone("Success! Next?")
    }

    // ── Job 19: claim by tag ───────────────────────────────────────────

    @Test fun guestSignsInFromClaimScreenThenLinksCardWithSecret() {
        val (slug, secret) = provision().single()
        // Registers Bob on the stub first, so the login from the claim screen succeeds.
        token("bob@example.com")
        // The app opened by tapping the card.
        launch(ndefIntent(cardUrl(slug)))
        waitForText("Setup Card")
        waitForText("Please login or register to claim this card.")
        click("Login")
        waitForText("Please login to configure your card.")
        type("Email", "bob@example.com")
        type("Password", PASSWORD)
        click("Login")
        waitForText("Link Card to Account")
        waitForText("/card/$slug")
        // A wrong code is refused with a message and leaves the claim screen open.
        type("Enter Secret Code", "WRONG123")
        click("Link Card to Account")
        waitForText("Invalid Secret Code.")
        // The first text field is refilled with the real secret in lower case, and the claim still
        // goes through.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(secret.lowercase())
        click("Link Card to Account")
        waitForText("My Cards")
        waitForText("Batch")
        val bob = api("api/v1/auth.php?action=login", json("email" to "bob@example.com", "password" to PASSWORD))["user"].asJsonObject["id"].asLong
        // The stub, asked as admin, lists exactly this slug among Bob's cards.
        val owned = api("api/admin.php?action=list_user_cards&user_id=$bob", token = token(ADMIN))["data"].asJsonArray
        assertEquals(listOf(slug), owned.map { it.asJsonObject["slug"].asString })
    }

    @Test fun claimScreenStopsAtClaimedMissingOrOfflineCards() {
        val (taken, takenSecret) = provision().single()
        // Eve claims the first card on the stub before launch, so the app finds it already taken.
        api("api/cards.php?action=claim", json("secret" to takenSecret), token("eve@example.com"))
        val (free, _) = provision().single()
        launch(ndefIntent(cardUrl(taken)))
        waitForText("This card has already been claimed.")
        click("Scan a different card")
        // A new tap with an unknown slug leads to the not-found message.
        tap(ShadowNdefTag.tag(cardUrl("nosuchcard")))
        waitForText("Card not found")
        click("Scan a different card")
        // With the network reported lost, verifying a free card is refused, though its URL is
        // still shown.
        setOnline(false)
        tap(ShadowNdefTag.tag(cardUrl(free)))
        waitForText("Claim verify requires a network connection.")
        waitForText("/card/$free")
    }
}
