/*
 * Checks the card editor and the public profile screen against the stub. Most editor tests sign
 * one user in through openEditor, which makes a single card, launches the app and opens that
 * card's editor from the dashboard. The jwt field it sets is what serverCard and savedLinks send,
 * so those helpers work only after openEditor or an explicit assignment. Editor controls are
 * mostly reached by test tag, and each change is confirmed by polling the stub rather than the
 * screen; profile links are checked through the intents Robolectric records as started.
 */
package app.telbelio.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.telbelio.mobile.data.model.cardUrl
import app.telbelio.mobile.data.model.parseVCard
import app.telbelio.mobile.data.model.paymentActionUrl
import app.telbelio.mobile.data.model.socialActionUrl
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 11-16: the card editor (name, direct link, Quick Switch, contact mode, link copy) and the public profile. */
class EditorTest : AppTest() {
    private lateinit var jwt: String

    /**
     * single() fails unless the user has exactly one card on the stub, which openEditor ensures
     * since the stub is new for each test.
     */
    private fun serverCard(): JsonObject = cards(jwt).single()

    private fun savedLinks() = get("api/cards.php?action=saved_links", jwt).asJsonArray.map { it.asJsonObject }

    /** Signs a user in with one card and opens that card's editor from the dashboard. */
    private fun openEditor(name: String = "Work Card"): String {
        jwt = storeSession("ed@example.com")
        val slug = createCard(jwt, name)["slug"].asString
        launch()
        waitForText(name)
        clickIcon("Edit")
        waitForText("Edit Card")
        return slug
    }

    /**
     * Replacing the D11 node's text and sending its IME action must reach the stub as the card's
     * new name.
     */
    @Test fun renameCard() {
        openEditor()
        compose.onNodeWithTag("D11").performTextReplacement("Renamed Card")
        compose.onNodeWithTag("D11").performImeAction()
        waitUntil { serverCard()["name"].asString == "Renamed Card" }
    }

    /**
     * After the URL goes into D17Url and D18 is clicked, a label is typed into the field that
     * follows the Quick Switch text; clicking D17 must save both the card's target and a saved
     * link with that label, then return to the dashboard.
     */
    @Test fun setDirectLinkAndSaveItToQuickSwitch() {
        openEditor()
        compose.onNodeWithTag("D17Url").performTextInput("https://new-target.example")
        compose.onNodeWithTag("D18").performClick()
        type("Save this URL to Quick Switch list", "Portfolio")
        compose.onNodeWithTag("D17").performClick()
        waitUntil { serverCard()["target_url"].asString == "https://new-target.example" }
        waitUntil { savedLinks().any { it["label"].asString == "Portfolio" && it["url"].asString == "https://new-target.example" } }
        waitForText("My Cards")
    }

    @Test fun applyAndDeleteQuickSwitchLinks() {
        jwt = token("ed@example.com")
        api("api/cards.php?action=save_link", json("url" to "https://first.example", "label" to "First"), jwt)
        api("api/cards.php?action=save_link", json("url" to "https://second.example", "label" to "Second"), jwt)
        openEditor()
        // Newest first: Second, then First.
        waitForText("First")
        // By that order index 1 is the First link, so after its D20 node is clicked only Second
        // may remain on the stub.
        compose.onAllNodes(hasTestTag("D20"))[1].performClick()
        waitUntil { savedLinks().map { it["label"].asString } == listOf("Second") }
        // Clicking the D19 node showing Second must make its URL the card's target and return to
        // the dashboard.
        click(hasTestTag("D19") and hasText("Second"))
        waitUntil { serverCard()["target_url"].asString == "https://second.example" }
        waitForText("My Cards")
    }

    @Test fun contactModeFieldsPaymentsAndSocialsSaveWithConfiguration() {
        openEditor()
        click("Contact")
        type("First Name", "Ada")
        type("Last Name", "Lovelace")
        type("Mobile Phone", "+15550001")
        click("+ Add payment method")
        type("Venmo", "ada-l")
        click("+ Add social link")
        click("+ Add social link")
        // The second social link becomes LinkedIn through the platform picker, then moves up.
        compose.onAllNodes(hasTestTag("D27")).fetchSemanticsNodes().size.let { assertEquals(2, it) }
        compose.onAllNodes(hasTestTag("D27"))[1].performClick()
        click("LinkedIn")
        compose.onAllNodes(hasTestTag("D29") and hasContentDescription("Move up"))[1].performClick()
        // type() fills the first text field after the first node whose text equals the label, so
        // after the move this reaches the moved row; replace clears what the field held.
        type("LinkedIn", "https://www.linkedin.com/in/ada", replace = true)
        // The Instagram link is removed.
        compose.onAllNodes(hasTestTag("D29") and hasContentDescription("Remove"))[1].performClick()
        click("Save Configuration")
        // Waiting for mode vcard confirms the save reached the stub before vcard_data is parsed;
        // the saved data must hold exactly one payment and one social link.
        waitUntil { serverCard()["mode"].asString == "vcard" }
        val saved = parseVCard(serverCard()["vcard_data"].asString)
        assertEquals("Ada", saved.firstName)
        assertEquals("Lovelace", saved.lastName)
        assertEquals("+15550001", saved.mobile)
        assertEquals("venmo", saved.payments.single().platform)
        assertEquals("ada-l", saved.payments.single().url)
        assertEquals("LinkedIn", saved.socials.single().platform)
        assertEquals("https://www.linkedin.com/in/ada", saved.socials.single().url)
    }

    @Test fun copyLinkAndPreviewProfile() {
        val slug = openEditor()
        // Clicking D14 must put cardUrl(slug) on the system clipboard as the first clip item, and
        // the preview must show a node whose text is exactly /card/ followed by the slug.
        compose.onNodeWithTag("D14").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(cardUrl(slug), clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("Contact")
        click("Preview")
        waitForText("/card/$slug")
    }

    @Test fun publicProfileShowsTheVcardAndOpensItsLinks() {
        jwt = storeSession("ed@example.com")
        val card = createCard(jwt, "Contact Card")
        val vcard = """{"firstName":"Grace","lastName":"Hopper","title":"Rear Admiral","mobile":"+15550002",
            "email":"grace@example.com","location":"Arlington, VA",
            "socials":[{"platform":"Twitter","url":"https://twitter.com/grace"}],"payments":[{"platform":"cashapp","url":"grace"}]}"""
        // The contact data is written straight to the stub as JSON with mode vcard, so the preview
        // reads it from the server, not from the editor.
        api("api/cards.php?action=update_card_details", json("id" to card["id"].asLong, "mode" to "vcard", "target_url" to "", "vcard_data" to vcard), jwt)
        launch()
        waitForText("Contact Card")
        clickIcon("Edit")
        click("Preview")
        waitForText("Grace Hopper")
        waitForText("Rear Admiral")
        val opened = mutableListOf<String>()
        // Clicks one action and takes the next activity the app started, which must be a VIEW
        // intent; its data string is kept in click order.
        fun open(label: String) {
            click(label)
            opened += shadowOf(TelbeLioApp.instance).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!! }
        }
        open("Call Mobile")
        open("Email")
        open("Get Directions")
        open("Twitter")
        open("Cash App")
        // The phone becomes a tel: URI, the email a mailto: URI and the location a geo: query with
        // its comma and space percent-encoded, while the social and payment URIs must match the
        // helpers the app itself uses.
        assertEquals(
            listOf(
                "tel:+15550002", "mailto:grace@example.com", "geo:0,0?q=Arlington%2C%20VA",
                socialActionUrl("Twitter", "https://twitter.com/grace"), paymentActionUrl("cashapp", "grace"),
            ),
            opened,
        )
    }

    @Test fun profileOfAnUnknownCardFallsBackToTheSampleCard() {
        storeSession("ed@example.com")
        launch()
        waitForText("My Cards")
        // The route of a card the app has no data for shows the sample card.
        val vm = vm()
        // The profile is loaded through the view model since no screen leads to an unknown slug;
        // the result must be the sample card with payment data filled in.
        vm.loadProfile("nosuchcard")
        waitUntil { vm.ui.value.profile != null }
        val (card, data) = vm.ui.value.profile!!
        assertEquals("Jordan Sample", card.name)
        assertTrue(data.payments.isNotEmpty())
    }

}
