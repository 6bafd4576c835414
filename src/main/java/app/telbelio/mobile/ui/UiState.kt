/*
 * Holds one immutable snapshot of what the app's screens render: the session and card list, claim
 * progress, stats, the card editor's draft fields, profile, inventory, admin users, mail key and
 * short-lived messages. Every property has a default, so UiState() gives no user, empty lists, no
 * errors and every busy flag false. Since it is a data class, a change means a new value, and copy
 * keeps every field it does not name.
 */
package app.telbelio.mobile.ui

import app.telbelio.mobile.data.model.AdminUserDto
import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.SessionUser
import app.telbelio.mobile.data.model.StatsResponse
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.data.repo.ClaimState

/**
 * The editor draft sits beside the editor card rather than inside it. editorName, editorTarget,
 * editorMode (starting as "link") and editorVcard hold the edits, while editor keeps the card
 * being changed. profile keeps a card and its VCardData in one nullable Pair, so neither is set
 * without the other.
 */
data class UiState(
    // ── session ────────────────────────────────────────────────────────
    val user: SessionUser? = null,
    val cards: List<CardDto> = emptyList(),
    val loading: Boolean = false,
    val authBusy: Boolean = false,
    val authError: String? = null,
    val banner: String? = null,
    val forgotSent: Boolean = false,

    // ── claim + add-card ───────────────────────────────────────────────
    val claimSlug: String? = null,
    val claimState: ClaimState = ClaimState.Ready,
    val claimError: String? = null,
    val addOpen: Boolean = false,
    val addClaimError: String? = null,

    // ── stats ──────────────────────────────────────────────────────────
    val statsCard: CardDto? = null,
    val stats: StatsResponse? = null,
    val statsLoading: Boolean = false,

    // ── editor ────────────────────────────────────────────────────────
    val editor: CardDto? = null,
    val editorName: String = "",
    val editorTarget: String = "",
    val editorMode: String = "link",
    val editorVcard: VCardData = VCardData(),
    val saveToQuick: Boolean = false,
    val quickLabel: String = "",
    val quickLinks: List<SavedLinkDto> = emptyList(),

    // ── vcard profile ──────────────────────────────────────────────────
    val profile: Pair<CardDto, VCardData>? = null,

    // ── inventory ──────────────────────────────────────────────────────
    val inventory: List<CardDto> = emptyList(),

    // ── admin users ────────────────────────────────────────────────────
    val adminUsers: List<AdminUserDto> = emptyList(),

    // ── brevo config ───────────────────────────────────────────────────
    val brevoKey: String = "",

    // ── toast ──────────────────────────────────────────────────────────
    val toast: String? = null,

    // ── forgot-password state ──────────────────────────────────────────
    val resetTokenExpired: Boolean = false,
)
