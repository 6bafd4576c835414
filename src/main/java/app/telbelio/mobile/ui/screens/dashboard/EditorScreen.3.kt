package app.telbelio.mobile.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.model.OTHER_ICONS
import app.telbelio.mobile.data.model.SOCIAL_BASE_URLS
import app.telbelio.mobile.data.model.SOCIAL_PLATFORMS
import app.telbelio.mobile.data.model.SocialLink
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

// Composable for a single social link row of the dashboard editor.
// fieldColors() is declared with the rest of the editor screen.
@Composable
private fun SocialRow(
    item: SocialLink,
    onChange: (SocialLink) -> Unit,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Menu visibility is local to this row and is never part of the SocialLink sent to onChange.
    var open by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                // All three icon controls share one test tag, so tests must pick them by position
                // or content description.
                Icon(Icons.Outlined.KeyboardArrowUp, "Move up", tint = TextGray, modifier = Modifier.size(16.dp).clickable(onClick = onMoveUp).testTag("D29"))
                // This handle only marks the row as reorderable and takes no input; reordering
                // happens through the arrow icons above and below it.
                Icon(Icons.Outlined.DragHandle, "Reorder", tint = TextGray, modifier = Modifier.size(16.dp))
                Icon(Icons.Outlined.KeyboardArrowDown, "Move down", tint = TextGray, modifier = Modifier.size(16.dp).clickable(onClick = onMoveDown).testTag("D29"))
            }
            Spacer(Modifier.width(6.dp))
            // The fixed-width spacers and icons are measured first; the platform box and the URL
            // field then split the remaining width 35 to 65.
            Box(
                modifier = Modifier
                    .weight(.35f)
                    .clickable { open = true }
                    .border(1.dp, Border, RoundedCornerShape(8.dp))
                    .padding(10.dp)
                    .testTag("D27"),
            ) {
                Text(item.platform, color = TextWhite, fontSize = 12.sp)
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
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
                                    // The prefix test runs against every known base, the current
                                    // platform's included, so a URL that extends any base, path
                                    // and all, is reset to the new platform's base when the
                                    // platform changes.
                                    val changed = SOCIAL_BASE_URLS.values.any { item.url.startsWith(it) }
                                    onChange(item.copy(platform = p, url = if (replaceBlank || changed) base else item.url))
                                } else {
                                    // A platform with no base URL entry keeps the URL exactly as
                                    // it was, blank or not, so only the platform name changes.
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
        // The icon picker appears only for "Other". Switching to another platform does not clear
        // item.icon, so a chosen icon stays on the link.
        if (item.platform == "Other") {
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OTHER_ICONS.forEach { icon ->
                    val selected = (item.icon ?: "link") == icon
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, if (selected) Primary else Border, RoundedCornerShape(6.dp))
                            .background(if (selected) Primary else androidx.compose.ui.graphics.Color.Transparent)
                            .clickable { onChange(item.copy(icon = icon)) }
                            .padding(6.dp)
                            .testTag("D28"),
                    ) {
                        // Selected chips draw black text on the Primary fill; unselected chips
                        // draw gray text on a transparent fill.
                        Text(icon, color = if (selected) androidx.compose.ui.graphics.Color.Black else TextGray, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
