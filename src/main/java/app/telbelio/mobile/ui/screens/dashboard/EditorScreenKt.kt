package app.telbelio.mobile.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.ui.components.controlRadius
import app.telbelio.mobile.ui.theme.border
import app.telbelio.mobile.ui.theme.primary
import app.telbelio.mobile.ui.theme.textGray
import app.telbelio.mobile.ui.theme.textWhite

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
    Text(
        text = "Forwarding Address",
        color = Color(0xFFD1D5DB),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all width left after the Save button and spacer.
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
        // The Save button is a clickable Box rather than a Button so it can share controlRadius
        // and the row height with the text field; the click only calls onSave, leaving checks on
        // url and name to the caller.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(controlRadius))
                .background(primary)
                .clickable { onSave() }
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag("D17"),
        ) {
            Text("Save", color = textWhite, fontWeight = FontWeight.Medium)
        }
    }

    Row(
        modifier = Modifier.testTag("D18"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = saveToQuickSwitch,
            onCheckedChange = onSaveToQuickSwitchChange,
            colors = CheckboxDefaults.colors(checkedColor = primary, uncheckedColor = border),
        )
        Text(
            "Save this URL to Quick Switch list",
            color = textGray,
            fontSize = 12.sp,
        )
    }

    // The label field exists only while the Quick Switch box is checked; unchecking removes it
    // from the layout, but the name value lives with the caller and is kept.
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
    Text("⚡ Quick Switch", color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))

    // Each saved link gets one row in list order; an empty list draws nothing below the heading,
    // with no placeholder text.
    savedLinks.forEach { link ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .border(1.dp, border, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // Only this column carries the open click, so a tap on the delete box beside it never
            // also opens the link; weight(1f) lets it take all width the delete box leaves.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onLinkClick(link) }
                    .padding(12.dp)
                    .testTag("D19"),
            ) {
                // A saved link with a null label shows as "Untitled" instead of an empty bold
                // line.
                Text(
                    text = link.label ?: "Untitled",
                    color = textWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null url renders as an empty line; long urls are cut to one line with an
                // ellipsis so each row keeps a fixed height.
                Text(
                    text = link.url ?: "",
                    color = textGray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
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
                    tint = textGray,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
