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
import app.telbelio.mobile.ui.theme.TextWhite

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
    val kb = LocalSoftwareKeyboardController.current
    val publicUrl = cardUrl(slug)
    // The selected tab is keyed on mode, so when the caller's mode changes the tab resets to match
    // it: 1 only for "vcard", 0 for any other value, including an empty or unknown mode.
    var tab by remember(mode) { mutableIntStateOf(if (mode == "vcard") 1 else 0) }

    // Puts the link on both the Compose and the system clipboard.
    fun copyCardLink() {
        // The Compose clipboard is written first and the system clipboard second. The safe cast
        // means that if the system service is unavailable, only the Compose copy happens and the
        // toast still shows.
        cb.setText(AnnotatedString(publicUrl))
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("Card Link", publicUrl))
        Toast.makeText(ctx, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    Box(Modifier.fillMaxSize()) {
        // The full-screen backdrop sits beneath the sheet, so a tap closes the editor only where
        // the sheet does not cover it: the 16dp strip above the rounded top.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)).clickable(onClick = onClose).testTag("D10Backdrop"))
        // The top padding is applied before clip and background, so the sheet starts 16dp down and
        // leaves the backdrop showing above it.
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
                    TextButton(onClick = onResetStats, modifier = Modifier.testTag("D12")) {
                        Icon(Icons.Outlined.Refresh, "Reset stats", Modifier.size(14.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("Reset stats", color = Color.White, fontSize = 13.sp, fontFamily = InterFamily)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, Border, RoundedCornerShape(8.dp)).background(InputFill)) {
                    Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.Center) {
                        SectionLabel("Card Link (Program this to NFC)")
                        // The link shows on one line with an ellipsis, so a long slug is cut short
                        // on screen; the copy and NFC buttons still use the full publicUrl.
                        Text(publicUrl, color = Primary, fontSize = 13.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Column(Modifier.width(52.dp).border(1.dp, Border)) {
                        // Each of the two action cells takes half of the fixed 80dp row height
                        // through weight(1f).
                        Box(Modifier.weight(1f).fillMaxWidth().clickable(onClick = onWriteNfc).background(Color(0xFF151515)).testTag("D13"), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.Nfc, "Write to NFC Tag", Modifier.size(18.dp), tint = TextGray)
                        }
                        Box(Modifier.weight(1f).fillMaxWidth().clickable { copyCardLink() }.background(Color(0xFF151515)).testTag("D14"), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.ContentCopy, "Copy", Modifier.size(18.dp), tint = TextGray)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                TabRow(
                    selectedTabIndex = tab,
                    containerColor = Color.Transparent,
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[tab]), color = Primary)
                    },
                ) {
                    // The tab is set locally before onMode is called so the row switches at once;
                    // once the caller passes the new mode back, the remember key changes and the
                    // tab is rebuilt to the same value.
                    Tab(selected = tab == 0, onClick = { tab = 0; onMode("link") }, modifier = Modifier.testTag("D15"), text = { Text("Link", color = if (tab == 0) Primary else TextGray) })
                    Tab(selected = tab == 1, onClick = { tab = 1; onMode("vcard") }, modifier = Modifier.testTag("D16"), text = { Text("Contact", color = if (tab == 1) Primary else TextGray) })
                }
                Spacer(Modifier.height(16.dp))
                // Only the active tab's content is composed. The other tab's fields hold no UI
                // state here, so their values live entirely in the caller through the change
                // callbacks.
                if (tab == 0) {
                    DirectLinkTab(
                        targetUrl, onTargetChange, saveToQuick, onSaveToQuick, quickLabel, onQuickLabel, onSaveLink,
                        quickLinks, onApplyQuick, onDeleteQuick,
                    )
                } else ContactTab(vcard, onVcard)
                Spacer(Modifier.height(20.dp))
                // Save Configuration is the same button on both tabs; onSaveConfig has to work out
                // which content to save from the mode it last received.
                OrangeButton("Save Configuration", onSaveConfig, modifier = Modifier.testTag("D30"))
                // Preview appears only on the Contact tab.
                if (tab == 1) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onPreview) {
                        Icon(Icons.Outlined.Visibility, contentDescription = null, tint = TextGray, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Preview", color = TextGray, fontSize = 13.sp, fontFamily = InterFamily)
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
