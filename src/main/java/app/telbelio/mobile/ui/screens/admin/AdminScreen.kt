/*
 * Draws the admin panel: a header, a title row and three tabs, all in one scrolling column.
 * AdminScreen holds only the selected tab and hands its callbacks down. Each tab keeps its own
 * form fields, and every change to data leaves through a callback for the caller to perform.
 * Choosing Inventory or Users also calls that tab's open callback so the caller can reload the
 * list. The card selection and each row's edit state use plain remember, so they are lost on
 * rotation and whenever the Inventory tab leaves composition.
 */
package app.telbelio.mobile.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.model.AdminUserDto
import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.ui.components.AppHeader
import app.telbelio.mobile.ui.components.CardRadius
import app.telbelio.mobile.ui.components.ControlRadius
import app.telbelio.mobile.ui.components.DarkButton
import app.telbelio.mobile.ui.components.GlassPanel
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.SectionLabel
import app.telbelio.mobile.ui.components.SmallIconButton
import app.telbelio.mobile.ui.theme.Background
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.StatusGreen
import app.telbelio.mobile.ui.theme.StatusRed
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

/**
 * The first entry is the default choice in SettingsTab. Each string is passed unchanged as the
 * type argument of onTestEmail.
 */
private val TEST_EMAIL_TYPES = listOf("welcome", "reset", "claim")

/**
 * currentAdminUserId only marks the matching user row with "(you)". initialBrevoKey is shown as
 * the key field's live value, and edits go back through onSetBrevo.
 */
@Composable
fun AdminScreen(
    inventory: List<CardDto>, adminUsers: List<AdminUserDto>, currentAdminUserId: Long, initialBrevoKey: String,
    onSaveBrevoKey: (String) -> Unit, onClearBrevoKey: () -> Unit, onTestEmail: (String, String) -> Unit,
    onProvisionAdmin: (String, Int) -> Unit, onExportCsv: () -> Unit, onReissue: (Long) -> Unit,
    onUpdateTarget: (Long, String) -> Unit, onWriteNfc: (String, Boolean, Boolean) -> Unit, onOpenCard: (CardDto) -> Unit,
    onImportCsvMappings: (String) -> Unit, onOpenInventory: () -> Unit, onOpenAdminUsers: () -> Unit,
    onBack: () -> Unit, onLogout: () -> Unit,
    onCreateUser: (String) -> Unit, onDeleteUser: (Long) -> Unit, onResetUser: (Long) -> Unit,
    onDeleteCards: (List<Long>) -> Unit, onSaveSettings: () -> Unit, onSetBrevo: (String) -> Unit,
) {
    // 0 = Inventory, 1 = Users, 2 = Settings. Only the tab survives rotation; the list data is the
    // caller's.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Index order matches the tab values used below and in the indicator.
    val titles = listOf("Inventory", "Users", "Settings")

    Column(Modifier.fillMaxSize().background(Background)) {
        // The header is always drawn as admin and online here. Its admin action reloads the
        // inventory without changing the selected tab, and the brand goes back.
        AppHeader(isAdmin = true, isOffline = false, onLogout = onLogout, onAdmin = onOpenInventory, onBrandClick = onBack)
        // The whole panel scrolls as one column, so the tabs lay out their rows with plain forEach
        // and compose every row at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Admin Panel",
                    color = TextWhite,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = InterFamily,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onBack) { Text("Back", color = TextGray, fontFamily = InterFamily) }
            }
            Spacer(Modifier.height(12.dp))
            // The indicator indexes tabPositions by tab, so tab must stay within 0..2.
            TabRow(
                selectedTabIndex = tab,
                containerColor = Color.Transparent,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[tab]), color = Primary)
                },
            ) {
                titles.forEachIndexed { i, title ->
                    Tab(
                        selected = tab == i,
                        onClick = {
                            tab = i
                            // Settings has nothing to reload; the other two refresh their lists.
                            when (i) {
                                0 -> onOpenInventory()
                                1 -> onOpenAdminUsers()
                            }
                        },
                        text = { Text(title, color = if (tab == i) Primary else TextGray, fontFamily = InterFamily) },
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // else catches 2 and any other value, so an unexpected index shows Settings.
            when (tab) {
                0 -> InventoryTab(
                    inventory, onProvisionAdmin, onExportCsv, onImportCsvMappings, onDeleteCards,
                    onOpenCard, onReissue, onWriteNfc, onUpdateTarget,
                )
                1 -> UsersTab(adminUsers, currentAdminUserId, onCreateUser, onResetUser, onDeleteUser)
                else -> SettingsTab(initialBrevoKey, onSetBrevo, onSaveBrevoKey, onSaveSettings, onClearBrevoKey, onTestEmail)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun InventoryTab(
    inventory: List<CardDto>,
    onProvision: (String, Int) -> Unit,
    onExportCsv: () -> Unit,
    onImportCsv: (String) -> Unit,
    onDeleteCards: (List<Long>) -> Unit,
    onOpenCard: (CardDto) -> Unit,
    onReissue: (Long) -> Unit,
    onWriteNfc: (String, Boolean, Boolean) -> Unit,
    onUpdateTarget: (Long, String) -> Unit,
) {
    var cardName by rememberSaveable { mutableStateOf("") }
    var quantity by rememberSaveable { mutableStateOf("1") }
    var csv by rememberSaveable { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf<Long>()) }

    SectionLabel("Provision Cards")
    Spacer(Modifier.height(10.dp))
    NfcTextField(cardName, { cardName = it }, "Card Name")
    Spacer(Modifier.height(10.dp))
    NfcTextField(
        value = quantity,
        onValueChange = { v -> quantity = v.filter { it.isDigit() } },
        label = "Quantity",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Spacer(Modifier.height(14.dp))
    // An empty quantity, or a digit string too long for an Int such as "99999999999", falls back
    // to 1. "0" is passed as 0. The name is trimmed and may be empty.
    OrangeButton("Generate Cards", onClick = { onProvision(cardName.trim(), quantity.toIntOrNull() ?: 1) })
    Spacer(Modifier.height(20.dp))

    DarkButton("Export CSV", onClick = onExportCsv)
    Spacer(Modifier.height(14.dp))
    NfcTextField(csv, { csv = it }, "CSV Mappings", placeholder = "slug,https://…", singleLine = false)
    Spacer(Modifier.height(10.dp))
    // Sends the raw text, untrimmed, for the caller to parse.
    DarkButton("Import CSV", onClick = { onImportCsv(csv) })
    Spacer(Modifier.height(24.dp))

    // The count reflects the list as given, not the selection.
    SectionLabel("Cards (${inventory.size})")
    Spacer(Modifier.height(10.dp))
    // The caller ignores an empty list, so the button stays enabled with nothing selected.
    DarkButton("Delete Selected (${selected.size})", onClick = {
        onDeleteCards(selected.toList())
        selected = emptySet()
    })
    Spacer(Modifier.height(12.dp))
    // Only the message is added here. With an empty list the loop below draws nothing.
    if (inventory.isEmpty()) {
        Text("No cards yet.", color = TextGray, fontSize = 13.sp, fontFamily = InterFamily)
    }
    // key(card.id) ties each row's remembered editing flag and URL text to its card, so they
    // follow the card when the list reorders or shrinks.
    inventory.forEach { card ->
        key(card.id) {
            CardRow(
                card = card,
                checked = card.id in selected,
                onCheckedChange = { on -> selected = if (on) selected + card.id else selected - card.id },
                onOpen = { onOpenCard(card) },
                onReissue = { onReissue(card.id) },
                onWriteNfc = { onWriteNfc(card.slug ?: "", true, false) },
                onUpdateTarget = { url -> onUpdateTarget(card.id, url) },
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun CardRow(
    card: CardDto,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onReissue: () -> Unit,
    onWriteNfc: () -> Unit,
    onUpdateTarget: (String) -> Unit,
) {
    // Both values are kept across recompositions of the row. The URL is taken from card.targetUrl
    // only on first composition; the edit button reloads it.
    var editing by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf(card.targetUrl.orEmpty()) }
    GlassPanel(Modifier.fillMaxWidth(), radius = CardRadius) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(checkedColor = Primary, uncheckedColor = Border),
                )
                Column(Modifier.weight(1f)) {
                    Text(card.displayName(), color = TextWhite, fontWeight = FontWeight.Bold, fontFamily = InterFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(card.slug.orEmpty(), color = Primary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                SmallIconButton(Icons.AutoMirrored.Outlined.OpenInNew, "Open", onOpen)
                SmallIconButton(Icons.Outlined.Key, "Reissue secret", onReissue)
                SmallIconButton(Icons.Outlined.Nfc, "Write NFC", onWriteNfc)
                SmallIconButton(Icons.Outlined.Edit, "Edit target", {
                    // Reopening starts again from the stored target, dropping any unsaved text.
                    if (!editing) url = card.targetUrl.orEmpty()
                    // The toggle closes the editor on a second tap without saving anything.
                    editing = !editing
                }, tint = if (editing) Primary else TextGray)
            }
            Column(Modifier.padding(start = 12.dp, top = 4.dp)) {
                // A missing secret or target shows as an empty value, and a missing owner shows as
                // "Unclaimed".
                DetailLine("Secret", card.secretCode.orEmpty(), mono = true)
                DetailLine("Owner", card.ownerEmail ?: "Unclaimed")
                DetailLine("Target", card.targetUrl.orEmpty())
                // A null click count shows as "0 taps".
                Text("${card.clicks ?: 0} taps", color = TextGray, fontSize = 12.sp, fontFamily = InterFamily)
            }
            if (editing) {
                Spacer(Modifier.height(10.dp))
                NfcTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = "Target URL",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Spacer(Modifier.height(8.dp))
                // Sends the trimmed text and leaves the editor open. The row's target line changes
                // only when the caller supplies an updated card.
                OrangeButton("Update Target", onClick = { onUpdateTarget(url.trim()) }, modifier = Modifier.height(40.dp))
            }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String, mono: Boolean = false) {
    Row {
        Text("$label: ", color = TextGray, fontSize = 12.sp, fontFamily = InterFamily)
        Text(
            value,
            color = TextWhite,
            fontSize = 12.sp,
            fontFamily = if (mono) FontFamily.Monospace else InterFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun UsersTab(
    users: List<AdminUserDto>,
    currentAdminUserId: Long,
    onCreateUser: (String) -> Unit,
    onResetUser: (Long) -> Unit,
    onDeleteUser: (Long) -> Unit,
) {
    // The email is saveable, and it is not cleared after Create User.
    var email by rememberSaveable { mutableStateOf("") }
    NfcTextField(
        value = email,
        onValueChange = { email = it },
        label = "New User Email",
        placeholder = "name@example.com",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    Spacer(Modifier.height(12.dp))
    // Sends the trimmed email without checking its format or whether it is blank.
    OrangeButton("Create User", onClick = { onCreateUser(email.trim()) })
    Spacer(Modifier.height(24.dp))
    SectionLabel("Users (${users.size})")
    Spacer(Modifier.height(10.dp))
    // Rows are not keyed, since they hold no remembered state of their own.
    users.forEach { user ->
        GlassPanel(Modifier.fillMaxWidth(), radius = CardRadius) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only the row whose id equals currentAdminUserId gets the marker.
                        val you = if (user.id == currentAdminUserId) " (you)" else ""
                        Text(
                            (user.email ?: "—") + you,
                            color = TextWhite,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = InterFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (user.admin) {
                            Spacer(Modifier.width(8.dp))
                            Box(
                                Modifier
                                    .border(1.dp, Primary, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text("Admin", color = Primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
                            }
                        }
                    }
                    // Server timestamps start with the ISO date, so the first 10 chars are shown.
                    Text("Created: ${user.createdAt?.take(10) ?: "—"}", color = TextGray, fontSize = 12.sp, fontFamily = InterFamily)
                    // A null last login shows "Never" in gray. Any other value shows its first 10
                    // characters in green.
                    Text(
                        "Last login: ${user.lastLogin?.take(10) ?: "Never"}",
                        color = if (user.lastLogin == null) TextGray else StatusGreen,
                        fontSize = 12.sp,
                        fontFamily = InterFamily,
                    )
                }
                // Both actions call back as soon as they are tapped, with the user's id. No
                // confirmation step happens here, and both appear on every row, including the one
                // marked "(you)".
                SmallIconButton(Icons.Outlined.LockReset, "Send password reset", { onResetUser(user.id) })
                SmallIconButton(Icons.Outlined.Delete, "Delete user", { onDeleteUser(user.id) }, tint = StatusRed)
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun SettingsTab(
    brevoKey: String,
    onSetBrevo: (String) -> Unit,
    onSaveBrevoKey: (String) -> Unit,
    onSaveSettings: () -> Unit,
    onClearBrevoKey: () -> Unit,
    onTestEmail: (String, String) -> Unit,
) {
    // Saveable, so the recipient and the chosen type survive rotation. The type always holds one
    // of the list's strings.
    var recipient by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf(TEST_EMAIL_TYPES.first()) }

    SectionLabel("Brevo API Key")
    Spacer(Modifier.height(10.dp))
    // The key is owned by the caller: edits go out through onSetBrevo and come back as brevoKey.
    NfcTextField(
        value = brevoKey,
        onValueChange = onSetBrevo,
        label = "API Key",
        placeholder = "xkeysib-…",
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSaveBrevoKey(brevoKey) }),
    )
    Spacer(Modifier.height(14.dp))
    // Save Settings passes no argument. Only the Done action hands the key to onSaveBrevoKey.
    OrangeButton("Save Settings", onClick = onSaveSettings)
    Spacer(Modifier.height(10.dp))
    // Clearing calls back without confirmation. The field empties only if the caller resets
    // brevoKey.
    DarkButton("Clear Key", onClick = onClearBrevoKey)
    Spacer(Modifier.height(28.dp))

    SectionLabel("Send Test Email")
    Spacer(Modifier.height(10.dp))
    NfcTextField(
        value = recipient,
        onValueChange = { recipient = it },
        label = "Recipient",
        placeholder = "you@example.com",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips act as a radio group. Exactly one shows as selected because type is always one of
        // these strings, and a tap sets type to that chip's string.
        TEST_EMAIL_TYPES.forEach { t ->
            val on = t == type
            Box(
                Modifier
                    .background(if (on) Primary.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(ControlRadius))
                    .border(1.dp, if (on) Primary else Border, RoundedCornerShape(ControlRadius))
                    .selectable(selected = on, onClick = { type = t }, role = Role.RadioButton)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(t, color = if (on) Primary else TextGray, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = InterFamily)
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // Not disabled for a blank recipient: the caller reports that case.
    OrangeButton("Send Test Email", onClick = { onTestEmail(recipient.trim(), type) })
}
