/*
 * Holds the app's whole UI state in one MutableStateFlow of UiState and changes it only through
 * copy-based updates. Most actions launch on viewModelScope, call a repository or the NFC
 * controller from the container, and fold the result back into that shared state. The init block
 * wires the NFC callbacks and collects the online and NFC status flows, so a returning connection
 * reloads cards and entering TapTag posts a hint. Auth, card, editor, profile and admin actions
 * all read and write the same state, and many of them end by launching refreshCards. Toasts are
 * left in the state until consumeToast reads and clears them.
 */
package app.telbelio.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.telbelio.mobile.TelbeLioApp
import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.data.model.parseVCard
import app.telbelio.mobile.data.nfc.NfcController
import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.data.nfc.NfcStatus
import app.telbelio.mobile.data.repo.AuthRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single shared store for the app's UI state. All repositories come from the
 * app container.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The container is read once from the app singleton when the view model is built, and every
     * repository and the NFC controller are reached through it.
     */
    internal val c = TelbeLioApp.instance.container

    /**
     * The first user is whatever authRepo reports as current, so a restored session starts signed
     * in and init loads its cards right away.
     */
    internal val _ui = MutableStateFlow(UiState(user = c.authRepo.currentUser()))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Eager sharing starts collecting at once, and the isOnlineNow seed gives a correct value
     * before the connectivity flow first emits.
     */
    val online: StateFlow<Boolean> =
        c.connectivity.online.stateIn(viewModelScope, SharingStarted.Eagerly, c.connectivity.isOnlineNow())
    /**
     * The NFC mode and status are the controller's own flows, exposed directly rather than
     * mirrored into UiState.
     */
    val nfcMode: StateFlow<NfcMode> = c.nfc.mode
    val nfcStatus: StateFlow<NfcStatus> = c.nfc.status

    val nfc: NfcController get() = c.nfc

    init {
        // A scanned card slug opens the user's own card, or is checked for claiming.
        c.nfc.onSlug = { slug ->
            viewModelScope.launch { selectCardBySlug(slug) }
        }
        // A scan that yields no slug is passed to showNotRecognized, launched on viewModelScope
        // like the slug callback.
        c.nfc.onUnrecognized = {
            viewModelScope.launch { showNotRecognized() }
        }
        // Both collectors run for the view model's lifetime and receive every NFC status change
        // and every online value.
        viewModelScope.launch { nfcStatus.collect(NfcStatusCollector(this@AppViewModel)) }
        viewModelScope.launch { online.collect(PendingFlushCollector(this@AppViewModel)) }
        // A new collector of a StateFlow gets its current value at once, so the online collector
        // below also runs once at start.
        if (_ui.value.user != null) refreshCards()
        // Reload cards once connectivity returns.
        viewModelScope.launch {
            // Cards are reloaded only when the device is online and a user is signed in, so a
            // signed-out screen never fetches.
            online.collect { isOnline ->
                if (isOnline && _ui.value.user != null) refreshCards()
            }
        }
        viewModelScope.launch {
            nfcStatus.collect {
                // StateFlow skips repeated equal values, so the toast is set once each time the
                // status enters TapTag.
                if (it == NfcStatus.TapTag) _ui.update { s -> s.copy(toast = "Tap to write, or Cancel") }
            }
        }
    }

    /**
     * The auth error is cleared along with the banner change, so an old error and the new banner
     * never show together.
     */
    fun setBanner(b: String?) { _ui.update { it.copy(authError = null, banner = b) } }

    // ── auth/nav ─────────────────────────────────────────────────────────
    fun clearAuthError() = _ui.update { it.copy(authError = null) }
    /**
     * Clearing forgotSent and resetTokenExpired opens the forgot screen fresh, without the
     * previous attempt's result.
     */
    fun openForgot() = _ui.update { it.copy(authError = null, forgotSent = false, resetTokenExpired = false) }
    fun openRegister() = _ui.update { it.copy(authError = null) }

    /** Slug of the card waiting to be claimed, if any. */
    fun pendingClaimSlug(): String? = _ui.value.claimSlug

    // A slug scanned before sign-in is inspected again once a user exists (see loginAction).
    fun login(email: String, password: String, onOk: () -> Unit) = viewModelScope.launch {
        loginAction(email, password, onOk)
    }

    /**
     * authBusy is set first, and every path below, including the early returns, sets it back to
     * false.
     */
    fun register(email: String, password: String, confirm: String, onOk: () -> Unit) = viewModelScope.launch {
        _ui.update { it.copy(authBusy = true, authError = null) }
        // Local pre-validation gives feedback before calling the API.
        if (!AuthRules.passwordLongEnough(password)) {
            // The length check comes before the match check, so a short password that also
            // mismatches reports the length message.
            _ui.update { it.copy(authBusy = false, authError = "Password must be at least 8 characters.") }
            return@launch
        }
        if (!AuthRules.passwordsMatch(password, confirm)) {
            _ui.update { it.copy(authBusy = false, authError = "Passwords do not match.") }
            return@launch
        }
        c.authRepo.register(email, password, confirm)
            .onSuccess {
                // A successful registration signs the user in.
                _ui.update { s -> s.copy(user = it, authBusy = false, authError = null) }
                // refreshCards and inspectClaim each launch their own coroutine, so onOk runs
                // without waiting for either to finish.
                refreshCards()
                // A slug scanned before the account existed is inspected now that a user is signed
                // in.
                _ui.value.claimSlug?.let { slug -> inspectClaim(slug) }
                onOk()
            }
            .onFailure { _ui.update { s -> s.copy(authBusy = false, authError = it.message) } }
    }

    fun forgot(email: String) = viewModelScope.launch {
        _ui.update { it.copy(authBusy = true, authError = null, resetTokenExpired = false) }
        // An obviously invalid address is rejected without calling the API.
        if (!AuthRules.emailLooksValid(email)) {
            _ui.update { it.copy(authBusy = false, authError = "Please enter a valid email address.") }
            return@launch
        }
        c.authRepo.forgot(email)
            .onSuccess { _ui.update { s -> s.copy(authBusy = false, forgotSent = true) } }
            .onFailure { _ui.update { s -> s.copy(authBusy = false, authError = it.message) } }
    }

    fun resetPassword(token: String, password: String, confirm: String, onOk: () -> Unit) = viewModelScope.launch {
        _ui.update { it.copy(authBusy = true, authError = null) }
        // A blank token is reported as an expired or used link, without calling the API.
        if (token.isBlank()) {
            _ui.update { it.copy(authBusy = false, authError = "That reset link has expired or already been used.") }
            return@launch
        }
        if (!AuthRules.passwordLongEnough(password)) {
            _ui.update { it.copy(authBusy = false, authError = "Password must be at least 8 characters.") }
            return@launch
        }
        if (!AuthRules.passwordsMatch(password, confirm)) {
            _ui.update { it.copy(authBusy = false, authError = "Passwords do not match. Please try again.") }
            return@launch
        }
        // On success the banner holds "reset", and onOk runs after that state update.
        c.authRepo.reset(token, password, confirm)
            .onSuccess { _ui.update { s -> s.copy(authBusy = false, banner = "reset") }; onOk() }
            .onFailure {
                // A failure with no message falls back to a fixed text, so the expiry check below
                // always has a string to test.
                val message = it.message ?: "Reset failed."
                // The expiry flag comes from the message text: "Token expired" gives true, while
                // "Invalid token" gives false.
                val expired = message.contains("expired", ignoreCase = true)
                _ui.update { s -> s.copy(authBusy = false, authError = message, resetTokenExpired = expired) }
            }
    }

    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        // Logout waits for the repository, then replaces the whole state with defaults, dropping
        // the user, cards, editor, admin data and any pending claim.
        c.authRepo.logout()
        _ui.value = UiState()
        onDone()
    }

    // ── cards ────────────────────────────────────────────────────────────
    fun refreshCards() = viewModelScope.launch {
        _ui.update { it.copy(loading = true) }
        // Only the first part of the list result is used as the card list.
        c.cardsRepo.list().first.let { cards ->
            val isAdmin = _ui.value.user?.isAdmin == true
            _ui.update { it.copy(cards = cards, loading = false, user = it.user?.copy(isAdmin = isAdmin || c.store.isAdmin)) }
        }
    }

    /**
     * The old auth error is cleared before the read starts, so it does not show during the scan.
     */
    fun startNfcRead() { _ui.update { it.copy(authError = null) }; c.nfc.startRead() }
    fun cancelNfc() { c.nfc.cancel() }

    fun inspectClaim(slug: String) = viewModelScope.launch {
        val state = c.cardsRepo.inspectClaim(slug)
        // The slug and its claim state are stored together with claimError cleared, and claimSlug
        // stays set until linkClaim succeeds or logout resets the state.
        _ui.update { it.copy(claimSlug = slug, claimState = state, claimError = null) }
    }

    fun linkClaim(secret: String, onOk: () -> Unit) = viewModelScope.launch {
        // Without a pending slug there is nothing to claim, so the call does nothing and never
        // sets authBusy.
        val slug = _ui.value.claimSlug ?: return@launch
        _ui.update { it.copy(authBusy = true, claimError = null) }
        c.cardsRepo.claimBySlug(slug, secret)
            .onSuccess {
                // Clearing claimSlug ends the claim flow, so pendingClaimSlug returns null
                // afterwards.
                _ui.update { s -> s.copy(authBusy = false, claimSlug = null, toast = "Card successfully linked to your account!") }
                refreshCards()
                onOk()
            }
            .onFailure { _ui.update { s -> s.copy(authBusy = false, claimError = it.message) } }
    }

    // ── add flows ───────────────────────────────────────────────────────
    fun openAdd() = _ui.update { it.copy(addOpen = true, addClaimError = null) }
    fun closeAdd() = _ui.update { it.copy(addOpen = false) }

    fun createVirtual(name: String) = viewModelScope.launch {
        // The result of createVirtual is not checked; the dialog closes and cards reload either
        // way.
        c.cardsRepo.createVirtual(name)
        closeAdd(); refreshCards()
    }

    /**
     * On failure the add dialog stays open and shows addClaimError.
     */
    fun claimPhysical(name: String, secret: String) = viewModelScope.launch {
        c.cardsRepo.claimPhysical(name, secret)
            .onSuccess { closeAdd(); refreshCards() }
            .onFailure { _ui.update { s -> s.copy(addClaimError = it.message) } }
    }

    // ── stats & editor ──────────────────────────────────────────────────
    fun openStats(card: CardDto) = viewModelScope.launch {
        // Stats are cleared and marked loading first, so a previously opened card's numbers never
        // show under the new card.
        _ui.update { it.copy(statsCard = card, stats = null, statsLoading = true) }
        val s = c.cardsRepo.stats(card.id)
        _ui.update { it.copy(stats = s, statsLoading = false) }
    }

    /**
     * Only statsCard is cleared; the last fetched stats stay in the state until the next openStats
     * replaces them.
     */
    fun closeStats() = _ui.update { it.copy(statsCard = null) }

    /**
     * The stats reset is followed by a card reload, and an open stats view is refreshed through
     * openStats.
     */
    fun resetStats(id: Long) = viewModelScope.launch {
        c.cardsRepo.resetStats(id)
        refreshCards()
        // Reopening with clicks set to 0 shows the reset count locally. The stats are then fetched
        // again for the same card.
        _ui.value.statsCard?.let { openStats(it.copy(clicks = 0L)) }
    }

    fun openEditor(card: CardDto) = viewModelScope.launch {
        // The editor opens at once, since its route leaves while no card is set, and the saved
        // links follow once fetched. The quick-save fields are reset for each card. A card with no
        // mode opens in "link" mode.
        _ui.update {
            it.copy(
                editor = card, editorName = card.displayName(), editorTarget = card.targetUrl.orEmpty(),
                editorMode = card.mode ?: "link", editorVcard = parseVCard(card.vcardData),
                saveToQuick = false, quickLabel = "",
            )
        }
        // The saved links are fetched after the editor is already showing, and they replace the
        // earlier list when they arrive.
        val quick = c.cardsRepo.savedLinks()
        _ui.update { it.copy(quickLinks = quick) }
    }

    /**
     * Any NFC read or write is cancelled before the editor closes.
     */
    fun closeEditor() { cancelNfc(); _ui.update { it.copy(editor = null) } }

    fun setEditorName(v: String) = _ui.update { it.copy(editorName = v) }
    fun setEditorTarget(v: String) = _ui.update { it.copy(editorTarget = v) }
    fun setEditorMode(v: String) = _ui.update { it.copy(editorMode = v) }
    fun setEditorVcard(v: VCardData) = _ui.update { it.copy(editorVcard = v) }
    fun setSaveToQuick(v: Boolean) = _ui.update { it.copy(saveToQuick = v) }
    fun setQuickLabel(v: String) = _ui.update { it.copy(quickLabel = v) }

    /**
     * Renaming saves the current editorName but leaves the editor open.
     */
    fun saveName() = viewModelScope.launch {
        val card = _ui.value.editor ?: return@launch
        c.cardsRepo.rename(card.id, _ui.value.editorName)
        refreshCards()
    }

    fun saveDirectLink() = viewModelScope.launch {
        val card = _ui.value.editor ?: return@launch
        val url = _ui.value.editorTarget
        c.cardsRepo.saveLinkTarget(card.id, url)
        // The target is saved first; the quick link with its label is added only when the
        // saveToQuick box is set.
        if (_ui.value.saveToQuick) c.cardsRepo.saveQuickLink(url, _ui.value.quickLabel)
        // Saved links are fetched again so a newly added quick link appears in the list.
        val quick = c.cardsRepo.savedLinks()
        _ui.update { it.copy(quickLinks = quick, toast = "Link saved") }
        closeEditor(); refreshCards()
    }

    fun applyQuick(link: SavedLinkDto) = viewModelScope.launch {
        // The editor fields are set before the editor check, so with no editor open only the state
        // changes and nothing is saved.
        _ui.update { it.copy(editorMode = "link", editorTarget = link.url.orEmpty()) }
        val card = _ui.value.editor ?: return@launch
        c.cardsRepo.saveLinkTarget(card.id, link.url.orEmpty())
        // After the target is saved, the chosen quick link is touched by its id.
        c.cardsRepo.touchLink(link.id)
        closeEditor(); refreshCards()
    }

    fun deleteQuick(link: SavedLinkDto) = viewModelScope.launch {
        c.cardsRepo.deleteQuickLink(link.id)
        // The deleted link is removed from the list by id locally instead of fetching the list
        // again.
        _ui.update { it.copy(quickLinks = it.quickLinks.filterNot { ql -> ql.id == link.id }) }
    }

    fun saveConfig() = viewModelScope.launch {
        val card = _ui.value.editor ?: return@launch
        // Only "vcard" saves the contact data; any other mode, including "link", saves the target
        // URL.
        if (_ui.value.editorMode == "vcard") {
            c.cardsRepo.saveVcard(card.id, _ui.value.editorVcard)
        } else {
            c.cardsRepo.saveLinkTarget(card.id, _ui.value.editorTarget)
            // A link target can also be kept among the saved links.
            if (_ui.value.saveToQuick) c.cardsRepo.saveQuickLink(_ui.value.editorTarget, _ui.value.quickLabel)
        }
        val quick = c.cardsRepo.savedLinks()
        _ui.update { it.copy(quickLinks = quick, toast = "Configuration saved") }
        closeEditor(); refreshCards()
    }

    /**
     * By default a write runs in batch mode and does not lock the tag.
     */
    fun writeNfc(slug: String, batch: Boolean = true, lock: Boolean = false) {
        c.nfc.startWrite(slug, batch, lock)
    }

    fun openProfile(card: CardDto) {
        // The profile is built locally from the card and its parsed vCard, with no network call.
        _ui.update { it.copy(profile = card to parseVCard(card.vcardData)) }
    }

    fun loadProfile(slug: String) = viewModelScope.launch {
        // A public profile fetched by slug replaces whatever profile is showing.
        c.cardsRepo.loadPublicProfile(slug).let { p -> _ui.update { it.copy(profile = p) } }
    }

    fun closeProfile() = _ui.update { it.copy(profile = null) }

    fun loadAdmin() = viewModelScope.launch {
        val user = _ui.value.user
        // A missing or non-admin user gets a toast and no admin calls are made.
        if (user == null || !user.isAdmin) { _ui.update { it.copy(toast = "Admin access required.") }; return@launch }
        val inv = c.adminRepo.inventory()
        val users = c.adminRepo.users()
        // A settings failure falls back to an empty map, leaving the key blank; failures from
        // inventory or users are not caught here.
        val settings = runCatching { c.adminRepo.settings() }.getOrDefault(emptyMap())
        _ui.update {
            it.copy(
                inventory = inv, adminUsers = users,
                brevoKey = settings["brevo_api_key"].orEmpty(),
            )
        }
    }

    fun setBrevo(v: String) = _ui.update { it.copy(brevoKey = v) }

    /**
     * setBrevo must come first, because saveSettings sends the key that is held in the state.
     */
    fun saveBrevoKey(key: String) { setBrevo(key); saveSettings() }

    /**
     * Clearing is saving an empty key through the same path.
     */
    fun clearBrevoKey() = saveBrevoKey("")

    fun openInventory() = viewModelScope.launch {
        val inv = c.adminRepo.inventory()
        _ui.update { it.copy(inventory = inv) }
    }

    fun openAdminUsers() = viewModelScope.launch {
        val users = c.adminRepo.users()
        _ui.update { it.copy(adminUsers = users) }
    }

    /**
     * Writes the loaded inventory as CSV into the app's files and tells the user where it went.
     */
    fun exportCsv() = viewModelScope.launch {
        // Whatever inventory is loaded is exported; an empty inventory gives a file with only the
        // header row.
        val cards = _ui.value.inventory
        val app = getApplication<Application>()
        // The app's external files directory is used when available, otherwise internal storage;
        // the file is overwritten each time.
        val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "inventory.csv")
        // The header names must stay in the same order as the fields in each row below.
        val rows = listOf(listOf("id", "name", "slug", "secret_code", "target_url", "owner_email", "clicks", "created_at")) +
            cards.map { listOf(it.id, it.name, it.slug, it.secretCode, it.targetUrl, it.ownerEmail, it.clicks, it.createdAt) }
        // Every field is quoted, inner quotes are doubled and nulls become empty, so He said "hi"
        // becomes "He said ""hi""". Rows end with a newline.
        val csv = rows.joinToString("\n", postfix = "\n") { row ->
            row.joinToString(",") { "\"" + (it ?: "").toString().replace("\"", "\"\"") + "\"" }
        }
        withContext(Dispatchers.IO) { file.writeText(csv) }
        _ui.update { it.copy(toast = "Exported ${cards.size} cards to ${file.absolutePath}") }
    }

    /**
     * Applies "slug,url" lines to the inventory's cards with updateTarget; a header line or a slug
     * that isn't in the inventory is skipped.
     */
    fun importCsvMappings(csv: String) = viewModelScope.launch {
        // Slugs are matched without regard to case, and a card with a null slug is keyed by an
        // empty string. If slugs repeat, the last card wins.
        val bySlug = _ui.value.inventory.associateBy { it.slug.orEmpty().lowercase() }
        var applied = 0
        csv.lines().map { line -> line.split(",", limit = 2).map { it.trim().trim('"') } }.filter { it.size == 2 }.forEach { (slug, url) ->
            val card = bySlug[slug.lowercase()] ?: return@forEach
            // Updates run one after another, and only successful ones are counted.
            if (c.adminRepo.updateTarget(card.id, url).isSuccess) applied++
        }
        // loadAdmin is launched, not awaited, so the toast appears before the reloaded inventory
        // arrives.
        loadAdmin()
        _ui.update { it.copy(toast = "Imported $applied mappings.") }
    }

    fun saveSettings() = viewModelScope.launch {
        // The key sent is the one currently in the state.
        c.adminRepo.saveSettings(_ui.value.brevoKey)
            .onSuccess { _ui.update { s -> s.copy(toast = "Settings saved.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Save failed") } }
    }

    fun testEmail(email: String, type: String) = viewModelScope.launch { testEmailAction(email, type) }

    fun provision(name: String, qty: Int) = viewModelScope.launch {
        // A successful provision reloads the admin data so the new cards appear in the inventory.
        c.adminRepo.provision(name, qty)
            .onSuccess { loadAdmin(); _ui.update { s -> s.copy(toast = "Cards generated.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Provision failed") } }
    }

    fun deleteCards(ids: List<Long>) = viewModelScope.launch { deleteCardsAction(ids) }

    fun reissue(id: Long) = viewModelScope.launch {
        c.adminRepo.reissue(id)
            .onSuccess { loadAdmin(); _ui.update { s -> s.copy(toast = "Secret reissued.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Reissue failed") } }
    }

    fun updateTarget(id: Long, url: String) = viewModelScope.launch {
        c.adminRepo.updateTarget(id, url)
            .onSuccess { loadAdmin(); _ui.update { s -> s.copy(toast = "Target updated.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Update failed") } }
    }

    fun createUser(email: String) = viewModelScope.launch {
        c.adminRepo.createUser(email)
            .onSuccess { loadAdmin(); _ui.update { s -> s.copy(toast = "User created. Welcome email sent.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Create user failed") } }
    }

    fun deleteUser(id: Long) = viewModelScope.launch { deleteUserAction(id) }

    fun resetUser(id: Long) = viewModelScope.launch {
        c.adminRepo.sendPasswordReset(id)
            .onSuccess { _ui.update { s -> s.copy(toast = "Reset email sent.") } }
            .onFailure { _ui.update { s -> s.copy(toast = it.message ?: "Reset failed") } }
    }

    /**
     * The toast is read and then cleared, and the state is left unchanged when there is no toast.
     */
    fun consumeToast(): String? = _ui.value.toast.also { if (it != null) _ui.update { s -> s.copy(toast = null) } }
}
