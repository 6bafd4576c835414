package app.telbelio.mobile

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import app.telbelio.mobile.data.api.NetworkModule
import app.telbelio.mobile.ui.AppViewModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stub.BackendStub

/**
 * Runs MainActivity under Robolectric against a fresh stub backend (stubs/) for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: BackendStub
    /** The stub's log: the reset links and passwords it would have mailed. */
    val log = CopyOnWriteArrayList<String>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val app: AppContainer get() = TelbeLioApp.instance.container

    @Before fun startStub() {
        stub = BackendStub.start(0, ADMIN, PASSWORD) { log += it }
        System.setProperty(NetworkModule.BASE_PROPERTY, stub.baseUrl())
    }

    @After fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    fun scenario(): ActivityScenario<MainActivity> = scenario!!

    /** The running activity's view model, for entry points that the screens keep from a user. */
    fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario().onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }

    /** Calls the stub directly, as another client would; answers the JSON body. */
    fun api(path: String, body: JsonObject? = null, token: String? = null): JsonObject {
        val request = Request.Builder().url(stub.baseUrl() + path)
            .apply { if (body != null) post(body.toString().toRequestBody("application/json".toMediaType())) }
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** GETs a JSON list or object from the stub as the user whose token it is. */
    fun get(path: String, token: String): JsonElement =
        http.newCall(Request.Builder().url(stub.baseUrl() + path).header("Authorization", "Bearer $token").build())
            .execute().use { JsonParser.parseString(it.body!!.string()) }

    /** The user's cards as the stub lists them. */
    fun cards(jwt: String): List<JsonObject> = get("api/cards.php?action=list", jwt).asJsonArray.map { it.asJsonObject }

    /** A new virtual card for the user, made on the stub. */
    fun createCard(jwt: String, name: String): JsonObject = api("api/cards.php?action=create", json("name" to name), jwt)

    fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    /** A JWT for an account on the stub, registering it when new. */
    fun token(email: String, password: String = PASSWORD): String {
        val login = api("api/v1/auth.php?action=login", json("email" to email, "password" to password))
        val res = if (login["success"].asBoolean) login
        else api("api/v1/auth.php?action=register", json("email" to email, "password" to password))
        return res["token"].asString
    }

    /** Stores a session for the account, as a sign-in would have, before the app starts. */
    fun storeSession(email: String, admin: Boolean = false): String {
        val jwt = token(email)
        val id = api("api/v1/auth.php?action=login", json("email" to email, "password" to PASSWORD))["user"].asJsonObject["id"].asLong
        app.store.saveSession(id, email, jwt, admin)
        return jwt
    }

    /** Unclaimed physical cards made by the admin: slug to secret code. */
    fun provision(qty: Int = 1): List<Pair<String, String>> =
        api("api/admin.php?action=create_card", json("name" to "Batch", "qty" to qty), token(ADMIN))["created"].asJsonArray
            .map { it.asJsonObject["slug"].asString to it.asJsonObject["secret"].asString }

    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = if (online) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ) else null
        shadowOf(cm).setActiveNetworkInfo(info)
        val network = cm.activeNetwork ?: org.robolectric.shadows.ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("${matcher.description} not shown; the screen shows: " + screenTexts().joinToString(" | "))
    }

    fun screenTexts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun nodes(): List<SemanticsNode> {
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { nodes += node; node.children.forEach(::walk) }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return nodes
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    /** Waits for a condition outside the UI, letting the main looper run meanwhile. */
    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    fun click(text: String) = click(hasText(text) and hasClickAction())

    fun clickIcon(description: String) = click(hasContentDescription(description) and hasClickAction())

    /** Scrolls the first node that matches into view, where it lies in a scrolling column, and clicks it. */
    fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        val node = compose.onAllNodes(matcher).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Types into the first text field that follows the label on screen. */
    fun type(label: String, value: String, replace: Boolean = false) {
        waitForText(label)
        val nodes = nodes()
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        val field = nodes.drop(at + 1).first { SemanticsActions.SetText in it.config }
        val node = compose.onNode(SemanticsMatcher("node ${field.id}") { it.id == field.id }, useUnmergedTree = true)
        if (replace) node.performTextReplacement(value) else node.performTextInput(value)
    }

    companion object {
        const val ADMIN = "admin@example.com"
        const val PASSWORD = "password123"
    }
}
