/*
 * Checks the dashboard's card list, virtual and physical card creation, stats and the offline edit
 * queue against the stub. setOnline changes Robolectric's active network and calls the registered
 * network callbacks, so the app sees the network leave or return. Tests look past the screen into
 * app.cardsRepo, its pending queue read through fifo and its cached cards, and compare them with
 * the stub's own list from cards(jwt).
 */
package app.telbelio.mobile

import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 7-10 and 20: the dashboard's cards, adding and claiming cards, stats, the offline queue. */
class CardsTest : AppTest() {

    @Test fun dashboardListsServerCardsThenCacheWhenOffline() {
        val jwt = storeSession("kim@example.com")
        createCard(jwt, "Portfolio Card")
        launch()
        waitForText("Portfolio Card")
        assertTrue(compose.onAllNodes(hasText("Offline")).fetchSemanticsNodes().isEmpty())
        // The server goes away and the network with it: the cached card stays, marked offline.
        stub.stop()
        // With the stub stopped, list() must report true in its second value; only after the
        // network goes and the view model refreshes is the Offline label expected, with the cached
        // card still listed.
        assertTrue(runBlocking { app.cardsRepo.list() }.second)
        setOnline(false)
        vm().refreshCards()
        waitForText("Offline")
        waitForText("Portfolio Card")
    }

    /**
     * With nothing cached and no network, the dashboard must show sample cards instead of an empty
     * list.
     */
    @Test fun emptyCacheOfflineShowsSampleCards() {
        storeSession("lee@example.com")
        setOnline(false)
        launch()
        waitForText("Jordan Sample")
        waitForText("Portfolio")
        waitForText("Offline")
    }

    @Test fun addVirtualCardByName() {
        val jwt = storeSession("max@example.com")
        launch()
        click("Add Card")
        type("Card Name", "Conference Badge")
        click("Create Card")
        // The dialog's closing is awaited first, because hasText also matches editable text and
        // could find the name still typed in the field.
        waitUntil { compose.onAllNodes(hasText("Create Card")).fetchSemanticsNodes().isEmpty() }
        waitForText("Conference Badge")
        waitUntil { cards(jwt).any { it["name"].asString == "Conference Badge" } }
    }

    @Test fun addVirtualCardOfflineQueuesItWithAPlaceholder() {
        val jwt = storeSession("ned@example.com")
        launch()
        waitForText("No cards yet.")
        setOnline(false)
        click("Add Card")
        type("Card Name", "Offline Card")
        click("Create Card")
        waitUntil { compose.onAllNodes(hasText("Create Card")).fetchSemanticsNodes().isEmpty() }
        waitForText("Offline Card")
        // Offline, the create must be queued as a single create entry, the only cached card must
        // carry a slug starting with local, and the stub must still have no cards.
        val queued = runBlocking { app.cardsRepo.db.pending().fifo() }
        assertEquals(listOf("create"), queued.map { it.action })
        assertTrue(runBlocking { app.cardsRepo.db.cards().all() }.single().slug.startsWith("local"))
        assertTrue(cards(jwt).isEmpty())
    }

    @Test fun claimPhysicalCardWithItsSecretCode() {
        val jwt = storeSession("oli@example.com")
        val (slug, secret) = provision().single()
        launch()
        click("Add Card")
        click("Physical Card")
        type("Card Name", "Desk Card")
        type("Secret Code", "WRONG123")
        click("Claim Card")
        waitForText("Invalid code or card already claimed")
        // The real secret is passed lowercased with a trailing space, and the claim must still
        // succeed, ending with the provisioned slug as the user's only card.
        vm().claimPhysical("Desk Card", secret.lowercase() + " ")
        waitUntil { compose.onAllNodes(hasText("Claim Card")).fetchSemanticsNodes().isEmpty() }
        waitForText("Desk Card")
        assertEquals(slug, cards(jwt).single()["slug"].asString)
    }

    @Test fun statsShowTotalAndPerUrlHistoryAndReset() {
        val jwt = storeSession("pat@example.com")
        val card = createCard(jwt, "Stats Card")
        // Link mode makes each of the three plain GETs of the card's public path, sent with
        // redirects off, count as a tap on the stub, which the screen must then show as 3 in total
        // and 3 views for that URL.
        api("api/cards.php?action=update_card_details", json("id" to card["id"].asLong, "mode" to "link", "target_url" to "https://one.example"), jwt)
        val visit = OkHttpClient.Builder().followRedirects(false).build()
        repeat(3) { visit.newCall(Request.Builder().url(stub.baseUrl() + "card/" + card["slug"].asString).build()).execute().close() }
        launch()
        clickIcon("Stats")
        waitForText("Total Taps")
        waitForText("3")
        waitForText("https://one.example")
        waitForText("3 views")
        click("Reset Stats")
        waitForText("No taps yet.")
        waitUntil { cards(jwt).single()["clicks"].asLong == 0L }
    }

    @Test fun editsMadeOfflineAreReplayedOldestFirstWhenTheNetworkReturns() {
        val jwt = storeSession("quinn@example.com")
        val id = createCard(jwt, "Queue Card")["id"].asLong
        launch()
        waitForText("Queue Card")
        setOnline(false)
        // Both edits go through the repository while offline, so they are queued in call order;
        // once the network returns, the drained queue, the stub's card and the order of POSTs in
        // the log prove the replay ran oldest first.
        runBlocking {
            app.cardsRepo.rename(id, "Renamed Offline")
            app.cardsRepo.saveLinkTarget(id, "https://queued.example")
        }
        assertEquals(listOf("rename_card", "update_card_details"), runBlocking { app.cardsRepo.db.pending().fifo() }.map { it.action })
        setOnline(true)
        waitUntil { runBlocking { app.cardsRepo.db.pending().fifo() }.isEmpty() }
        val card = cards(jwt).single()
        assertEquals("Renamed Offline", card["name"].asString)
        assertEquals("https://queued.example", card["target_url"].asString)
        val posts = log.filter { it.startsWith("POST /api/cards.php") }
        assertTrue(posts.indexOfFirst { "rename_card" in it } < posts.indexOfFirst { "update_card_details" in it })
    }

    /**
     * No activity is launched; a list fetched online while the rename is still queued must report
     * the queued name, not the server's old one.
     */
    @Test fun listFetchedWhileEditsAreQueuedHoldsTheEdits() {
        val jwt = storeSession("ray@example.com")
        val id = createCard(jwt, "Old Name")["id"].asLong
        setOnline(false)
        runBlocking { app.cardsRepo.rename(id, "New Name") }
        setOnline(true)
        assertEquals("New Name", runBlocking { app.cardsRepo.list() }.first.single().name)
    }
}
