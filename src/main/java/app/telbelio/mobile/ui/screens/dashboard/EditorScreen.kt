/*
 * Shows a full-screen card editor drawn as a sheet over a dimmed backdrop. All of its data is held
 * by the caller: each value arrives as a parameter and each edit leaves through a callback. The
 * only state the screen keeps is the selected tab and the open/closed flags of the dropdowns.
 * CardEditorScreen picks between DirectLinkTab and ContactTab and reports mode changes. ContactTab
 * builds a whole new VCardData for each keystroke, row edit, reorder, add or removal, and
 * PaymentRow and SocialRow send a changed copy of their item back to it by index. Saving happens
 * only when the caller's onSaveConfig, onSaveLink or onNameSave runs.
 */
package app.telbelio.mobile.ui.screens.dashboard

import android.content.ClipData
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.data.model.cardUrl
import app.telbelio.mobile.ui.components.OrangeButton
import app.telbelio.mobile.ui.components.SectionLabel
import app.telbelio.mobile.ui.theme.Background
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.InputFill
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.ModalBg
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextLabel
import app.telbelio.mobile.ui.theme.TextWhite
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableStateOf
import app.telbelio.mobile.data.model.PAYMENT_PROVIDERS
import app.telbelio.mobile.data.model.PaymentLink
import app.telbelio.mobile.data.model.paymentPlaceholder
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import app.telbelio.mobile.data.model.OTHER_ICONS
import app.telbelio.mobile.data.model.SOCIAL_BASE_URLS
import app.telbelio.mobile.data.model.SOCIAL_PLATFORMS
import app.telbelio.mobile.data.model.SocialLink
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import app.telbelio.mobile.ui.components.ControlRadius
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.theme.Cyan

/**
 * Stateless editor apart from the tab index. The caller must feed each new value back through the
 * parameters, or the fields will not change on screen. onMode receives "link" or "vcard".
 * onApplyQuick and onDeleteQuick receive the tapped SavedLinkDto as it is.
 */
@Composable
fun CardEditorScreen(
    name: String, slug: String, targetUrl: String, mode: String, vcard: VCardData, quickLinks: List<SavedLinkDto>,
    saveToQuick: Boolean, quickLabel: String,
    onNameChange: (String) -> Unit, onNameSave: () -> Unit, onTargetChange: (String) -> Unit,
    onMode: (String) -> Unit, onVcard: (VCardData) -> Unit, onSaveToQuick: (Boolean) -> Unit,
    onQuickLabel: (String) -> Unit, onSaveLink: () -> Unit, onApplyQuick: (SavedLinkDto) -> Unit, onDeleteQuick: (SavedLinkDto) -> Unit,
    onSaveConfig: () -> Unit, onResetStats: () -> Unit, onWriteNfc: () -> Unit, onPreview: () -> Unit, onClose: () -> Unit,
) {
    val cb = LocalClipboardManager.current
    val ctx = LocalContext.current
    // The keyboard controller can be null, so hiding the keyboard on Done is skipped when there is
    // none.
    val kb = LocalSoftwareKeyboardController.current
    // Worked out again on every recomposition from slug. The copy action and the link shown on
    // screen always use this same value.
    val publicUrl = cardUrl(slug)
    // Keyed on mode, so the tab is reset whenever the caller passes a different mode. "vcard"
    // gives tab 1 (Contact); any other string, "link" included, gives tab 0.
    var tab by remember(mode) { mutableIntStateOf(if (mode == "vcard") 1 else 0) }

    // Puts the link on both the Compose and the system clipboard.
    fun copyCardLink() {
        cb.setText(AnnotatedString(publicUrl))
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("Card Link", publicUrl))
        Toast.makeText(ctx, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    Box(Modifier.fillMaxSize()) {
        // Drawn first, so the sheet Column sits on top of it. A tap on this dimmed layer closes
        // the editor through onClose.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)).clickable(onClick = onClose).testTag("D10Backdrop"))
        // The 16dp top padding comes before clip and background, so a strip of the backdrop stays
        // visible above the sheet's rounded top corners.
        Column(Modifier.fillMaxSize().padding(top = 16.dp).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Background)) {
            Row(Modifier.fillMaxWidth().height(64.dp).background(ModalBg).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Edit Card", color = TextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp), fontFamily = InterFamily)
                IconButton(onClick = onClose, modifier = Modifier.testTag("D10")) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Close",
                        tint = TextGray,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            // verticalScroll comes before padding, so the 16dp inset scrolls along with the
            // content instead of staying fixed at the edges.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth().testTag("D11").onFocusChanged { if (!it.isFocused) onNameSave() },
                    textStyle = TextStyle(color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { kb?.hide(); onNameSave() }),
                    singleLine = true,
                    colors = fieldColors(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Manage forwarding address", color = TextGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Only calls onResetStats. No confirmation is asked on this screen.
                    TextButton(onClick = onResetStats, modifier = Modifier.testTag("D12")) {
                        Icon(Icons.Outlined.Refresh, "Reset stats", Modifier.size(14.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("Reset stats", color = Color.White, fontSize = 13.sp, fontFamily = InterFamily)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Fixed 80dp row: the link text takes the remaining width, and a 52dp column of
                // two buttons sits on the right.
                Row(Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, Border, RoundedCornerShape(8.dp)).background(InputFill)) {
                    Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.Center) {
                        SectionLabel("Card Link (Program this to NFC)")
                        // Kept to one line and ellipsized, so a long slug is cut off on screen.
                        // The copy button still copies the full URL.
                        Text(publicUrl, color = Primary, fontSize = 13.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Column(Modifier.width(52.dp).border(1.dp, Border)) {
                        // The two weight(1f) boxes split the 80dp column into two equal 40dp
                        // buttons.
                        Box(Modifier.weight(1f).fillMaxWidth().clickable(onClick = onWriteNfc).background(Color(0xFF151515)).testTag("D13"), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.Nfc, "Write to NFC Tag", Modifier.size(18.dp), tint = TextGray)
                        }
                        // Copies through the local helper above rather than a callback, so the
                        // caller is not told about the copy.
                        Box(Modifier.weight(1f).fillMaxWidth().clickable { copyCardLink() }.background(Color(0xFF151515)).testTag("D14"), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.ContentCopy, "Copy", Modifier.size(18.dp), tint = TextGray)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // tab only ever holds 0 or 1, and there are exactly two tabs, so tabPositions[tab]
                // stays in range.
                TabRow(
                    selectedTabIndex = tab,
                    containerColor = Color.Transparent,
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[tab]), color = Primary)
                    },
                ) {
                    Tab(selected = tab == 0, onClick = { tab = 0; onMode("link") }, modifier = Modifier.testTag("D15"), text = { Text("Link", color = if (tab == 0) Primary else TextGray) })
                    Tab(selected = tab == 1, onClick = { tab = 1; onMode("vcard") }, modifier = Modifier.testTag("D16"), text = { Text("Contact", color = if (tab == 1) Primary else TextGray) })
                }
                Spacer(Modifier.height(16.dp))
                // Only the chosen tab is composed. Switching tabs drops the other tab's remembered
                // state, such as open dropdowns, but no data, because all data lives with the
                // caller.
                if (tab == 0) {
                    // Arguments are passed by position, so their order must match DirectLinkTab's
                    // parameter list. For example, quickLabel lands in the parameter named name,
                    // which is the Quick Switch label, not the card name.
                    DirectLinkTab(
                        targetUrl, onTargetChange, saveToQuick, onSaveToQuick, quickLabel, onQuickLabel, onSaveLink,
                        quickLinks, onApplyQuick, onDeleteQuick,
                    )
                } else ContactTab(vcard, onVcard)
                Spacer(Modifier.height(20.dp))
                // Shown on both tabs. Which data gets saved depends on the caller and the mode it
                // last received.
                OrangeButton("Save Configuration", onSaveConfig, modifier = Modifier.testTag("D30"))
                // Preview is offered only on the Contact tab.
                if (tab == 1) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onPreview) {
                        Icon(Icons.Outlined.Visibility, contentDescription = null, tint = TextGray, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Preview", color = TextGray, fontSize = 13.sp, fontFamily = InterFamily)
                    }
                }
                // Leaves empty space at the bottom so the last controls can scroll clear of the
                // screen edge.
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

// One editable row per payment link, with reorder, remove and a provider dropdown.
@Composable
private fun PaymentRow(
    item: PaymentLink,
    onChange: (PaymentLink) -> Unit,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Remembered by its position in the parent's forEachIndexed, which has no key. The flag
    // therefore belongs to the row index, not to a particular PaymentLink.
    var expanded by remember { mutableStateOf(false) }
    // PAYMENT_PROVIDERS holds (code, display name) pairs. A platform code not in the list is shown
    // as the raw code.
    val providerName = PAYMENT_PROVIDERS.firstOrNull { it.first == item.platform }?.second ?: item.platform

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
            Icon(
                Icons.Outlined.KeyboardArrowUp,
                contentDescription = "Move up",
                tint = TextGray,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onMoveUp)
                    .testTag("D25"),
            )
            // Only an icon: there is no drag gesture, so rows can be reordered only with the
            // arrows above and below it.
            Icon(
                Icons.Outlined.DragHandle,
                contentDescription = "Reorder",
                tint = TextGray,
                modifier = Modifier.size(16.dp),
            )
            Icon(
                Icons.Outlined.KeyboardArrowDown,
                contentDescription = "Move down",
                tint = TextGray,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onMoveDown)
                    .testTag("D25"),
            )
        }
        Spacer(Modifier.width(6.dp))

        // Provider dropdown.
        Box(
            modifier = Modifier
                .weight(0.4f)
                .clickable { expanded = true }
                .border(1.dp, Border, RoundedCornerShape(8.dp))
                .padding(10.dp)
                .testTag("D23"),
        ) {
            Text(providerName, color = TextWhite, fontSize = 12.sp, maxLines = 1)
            // The menu is placed inside the clickable Box, so it opens anchored to the provider
            // cell. Dismissing it only resets the flag.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Selecting an entry stores the provider code, not its display name, and leaves
                // the URL as it was. SocialRow behaves differently and may replace the URL.
                PAYMENT_PROVIDERS.forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { expanded = false; onChange(item.copy(platform = code)) },
                    )
                }
            }
        }

        Spacer(Modifier.width(6.dp))

        // The 0.4/0.6 weights share out whatever width is left after the arrow column, spacers and
        // delete icon. The placeholder follows the chosen provider.
        OutlinedTextField(
            value = item.url,
            onValueChange = { onChange(item.copy(url = it)) },
            placeholder = { Text(paymentPlaceholder(item.platform), fontSize = 11.sp) },
            modifier = Modifier.weight(0.6f),
            singleLine = true,
            colors = fieldColors(),
        )

        // Removal is left to the parent, which drops this row's index from the list.
        Icon(
            Icons.Outlined.Delete,
            contentDescription = "Remove",
            tint = TextGray,
            modifier = Modifier
                .padding(6.dp)
                .size(16.dp)
                .clickable(onClick = onRemove)
                .testTag("D24"),
        )
    }
}

// Composable for a single social link row of the dashboard editor.
// fieldColors() is declared with the rest of the editor screen.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SocialRow(
    item: SocialLink,
    onChange: (SocialLink) -> Unit,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Like the payment dropdown flag, this is tied to the row's position, not to the item.
    var open by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                Icon(Icons.Outlined.KeyboardArrowUp, "Move up", tint = TextGray, modifier = Modifier.size(16.dp).clickable(onClick = onMoveUp).testTag("D29"))
                Icon(Icons.Outlined.DragHandle, "Reorder", tint = TextGray, modifier = Modifier.size(16.dp))
                Icon(Icons.Outlined.KeyboardArrowDown, "Move down", tint = TextGray, modifier = Modifier.size(16.dp).clickable(onClick = onMoveDown).testTag("D29"))
            }
            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .weight(.35f)
                    .clickable { open = true }
                    .border(1.dp, Border, RoundedCornerShape(8.dp))
                    .padding(10.dp)
                    .testTag("D27"),
            ) {
                // Shows the stored platform string directly; unlike PaymentRow, there is no name
                // lookup.
                Text(item.platform, color = TextWhite, fontSize = 12.sp)
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Each platform string serves as both the menu label and the value stored in
                    // item.platform.
                    SOCIAL_PLATFORMS.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p, color = TextWhite, fontSize = 12.sp) },
                            onClick = {
                                open = false
                                val base = SOCIAL_BASE_URLS[p]
                                if (base != null) {
                                    // A blank URL or one starting with a known platform
                                    // base is replaced by the new platform's base; any
                                    // other URL the user typed is kept.
                                    val replaceBlank = item.url.isBlank()
                                    // Checked against every known base, not just the current
                                    // platform's. A URL that starts with any base, even one with a
                                    // handle typed after it, is replaced entirely by the new base,
                                    // so the typed suffix is lost.
                                    val changed = SOCIAL_BASE_URLS.values.any { item.url.startsWith(it) }
                                    onChange(item.copy(platform = p, url = if (replaceBlank || changed) base else item.url))
                                } else {
                                    // A platform with no base URL keeps the current URL as it is,
                                    // even if that URL is another platform's base.
                                    onChange(item.copy(platform = p, url = item.url))
                                }
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            OutlinedTextField(
                value = item.url,
                onValueChange = { onChange(item.copy(url = it)) },
                modifier = Modifier.weight(.65f),
                placeholder = { Text("https://…", color = TextGray, fontSize = 12.sp) },
                singleLine = true,
                colors = fieldColors(),
            )
            Icon(Icons.Outlined.Delete, "Remove", tint = TextGray, modifier = Modifier.padding(6.dp).size(16.dp).clickable(onClick = onRemove).testTag("D29"))
        }
        // The icon picker appears only for the exact platform string "Other".
        if (item.platform == "Other") {
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null icon counts as "link", so the "link" chip shows as selected until another
                // icon is chosen. Switching to a different platform keeps the icon field, because
                // the copy calls above never change it.
                OTHER_ICONS.forEach { icon ->
                    val selected = (item.icon ?: "link") == icon
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, if (selected) Primary else Border, RoundedCornerShape(6.dp))
                            .background(if (selected) Primary else Color.Transparent)
                            .clickable { onChange(item.copy(icon = icon)) }
                            .padding(6.dp)
                            .testTag("D28"),
                    ) {
                        Text(icon, color = if (selected) Color.Black else TextGray, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

// Shared colours for the editor's outlined text fields.
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextWhite,
    unfocusedTextColor = TextWhite,
    focusedContainerColor = InputFill,
    unfocusedContainerColor = InputFill,
    cursorColor = Primary,
    focusedBorderColor = Primary,
    unfocusedBorderColor = Border
)

// Direct link tab: the forwarding address field, the save button, the quick switch option and
// the list of saved links with their open and delete actions.
@Composable
private fun DirectLinkTab(
    url: String,
    onUrlChange: (String) -> Unit,
    saveToQuickSwitch: Boolean,
    onSaveToQuickSwitchChange: (Boolean) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    savedLinks: List<SavedLinkDto>,
    onLinkClick: (SavedLinkDto) -> Unit,
    onLinkDelete: (SavedLinkDto) -> Unit,
) {
    // Like ContactTab, this has no layout of its own, so its children stack directly inside the
    // caller's scrolling Column.
    Text(
        text = "Forwarding Address",
        color = TextLabel,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each keystroke goes straight to onUrlChange. Nothing is saved until the Save box is
        // tapped.
        OutlinedTextField(
            value = url,
            onValueChange = onUrlChange,
            modifier = Modifier
                .weight(1f)
                .testTag("D17Url"),
            placeholder = { Text("https://") },
            singleLine = true,
            colors = fieldColors(),
        )
        Spacer(Modifier.width(8.dp))
        // The Save button is a clickable Box rather than a Button so it can share ControlRadius
        // and the row height with the text field; the click only calls onSave, leaving checks on
        // url and name to the caller.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(ControlRadius))
                .background(Primary)
                .clickable { onSave() }
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag("D17"),
        ) {
            Text("Save", color = TextWhite, fontWeight = FontWeight.Medium)
        }
    }

    Row(
        modifier = Modifier.testTag("D18"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only changes the flag through the callback. Whether the URL is also stored in the Quick
        // Switch list is up to the caller's onSave.
        Checkbox(
            checked = saveToQuickSwitch,
            onCheckedChange = onSaveToQuickSwitchChange,
            colors = CheckboxDefaults.colors(checkedColor = Primary, uncheckedColor = Border),
        )
        Text(
            "Save this URL to Quick Switch list",
            color = TextGray,
            fontSize = 12.sp,
        )
    }

    // The label field is hidden while the box is unchecked. Its text is held by the caller, so it
    // comes back when the box is checked again.
    if (saveToQuickSwitch) {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.width(180.dp),
            placeholder = { Text("Label") },
            singleLine = true,
            colors = fieldColors(),
        )
    }

    Spacer(Modifier.height(12.dp))
    Text("⚡ Quick Switch", color = TextWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))

    // One row per saved link, in the order given. An empty list draws only the heading.
    savedLinks.forEach { link ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .border(1.dp, Border, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // The text column and the close box are separate click targets, so tapping the X
            // deletes without also applying the link.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onLinkClick(link) }
                    .padding(12.dp)
                    .testTag("D19"),
            ) {
                // A null label shows as "Untitled".
                Text(
                    text = link.label ?: "Untitled",
                    color = TextWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null URL shows as an empty line, which keeps the row's height.
                Text(
                    text = link.url ?: "",
                    color = TextGray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Calls onLinkDelete straight away with no confirmation step.
            Box(
                modifier = Modifier
                    .clickable { onLinkDelete(link) }
                    .padding(12.dp)
                    .testTag("D20"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Delete",
                    tint = TextGray,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Every edit goes through upd, which copies the data received in this composition and hands the
 * whole new VCardData to onChange. The caller has to pass that object back for the change to
 * appear.
 */
@Composable
private fun ContactTab(data: VCardData, onChange: (VCardData) -> Unit) {
    // Applies an edit to the current data and reports the result
    fun upd(edit: VCardData.() -> VCardData) = onChange(data.edit())
    // NfcTextField is called with value, onValueChange and label by position, as in the rows
    // below.
    NfcTextField(value = data.firstName, onValueChange = { v -> upd { copy(firstName = v) } }, label = "First Name", modifier = Modifier.testTag("D21"))
    Spacer(Modifier.height(8.dp)); NfcTextField(data.lastName, { v -> upd { copy(lastName = v) } }, "Last Name")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.title, { v -> upd { copy(title = v) } }, "Title / Position")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.company, { v -> upd { copy(company = v) } }, "Company / Organization")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.mobile, { v -> upd { copy(mobile = v) } }, "Mobile Phone")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.work, { v -> upd { copy(work = v) } }, "Work Phone")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.email, { v -> upd { copy(email = v) } }, "Email Address")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.website, { v -> upd { copy(website = v) } }, "Website / Portfolio URL")
    Spacer(Modifier.height(8.dp))
    // The placeholder is given by name, so it is passed here only.
    NfcTextField(data.location, { v -> upd { copy(location = v) } }, "Business Location", placeholder = "123 Main St, City, State ZIP")
    Text("Shown on your profile with a Get Directions link", color = TextGray, fontSize = 11.sp)
    Spacer(Modifier.height(16.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
    Spacer(Modifier.height(12.dp))
    Text("PAYMENT METHODS", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // The callbacks capture index i. For [A, B, C] with i = 1: move up swaps positions 1 and 0 to
    // give [B, A, C]; remove gives [A, C]. Move up at i = 0 and move down at the last index do
    // nothing.
    data.payments.forEachIndexed { i, p ->
        PaymentRow(
            p, { n -> upd { copy(payments = payments.toMutableList().also { it[i] = n }) } },
            { upd { copy(payments = payments.filterIndexed { idx, _ -> idx != i }) } },
            { if (i > 0) upd { copy(payments = payments.toMutableList().also { it.swap(i, i - 1) }) } },
            { if (i < data.payments.lastIndex) upd { copy(payments = payments.toMutableList().also { it.swap(i, i + 1) }) } })
        Spacer(Modifier.height(8.dp))
    }
    // Adds a new PaymentLink with its default values at the end of the list.
    TextButton(onClick = { upd { copy(payments = payments + PaymentLink()) } }, modifier = Modifier.testTag("D22")) { Text("+ Add payment method", color = Cyan) }
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
    Spacer(Modifier.height(12.dp))
    Text("SOCIAL LINKS", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Same index scheme as the payment rows above, applied to socials.
    data.socials.forEachIndexed { i, s ->
        SocialRow(
            s, { n -> upd { copy(socials = socials.toMutableList().also { it[i] = n }) } },
            { upd { copy(socials = socials.filterIndexed { idx, _ -> idx != i }) } },
            { if (i > 0) upd { copy(socials = socials.toMutableList().also { it.swap(i, i - 1) }) } },
            { if (i < data.socials.lastIndex) upd { copy(socials = socials.toMutableList().also { it.swap(i, i + 1) }) } })
        Spacer(Modifier.height(8.dp))
    }
    // A new social link starts with the Instagram base URL, or with no URL if the map has no
    // Instagram entry. Its other fields keep SocialLink's defaults.
    TextButton(onClick = { upd { copy(socials = socials + SocialLink(url = SOCIAL_BASE_URLS["Instagram"] ?: "")) } }, modifier = Modifier.testTag("D26")) {
        Text("+ Add social link", color = Cyan)
    }
}

// Exchanges the elements at positions a and b
private fun <T> MutableList<T>.swap(a: Int, b: Int) {
    // Throws when a or b is outside the list. ContactTab keeps both indices in range with its i >
    // 0 and i < lastIndex checks, and a == b leaves the list unchanged.
    val item = this[a]; this[a] = this[b]; this[b] = item
}
