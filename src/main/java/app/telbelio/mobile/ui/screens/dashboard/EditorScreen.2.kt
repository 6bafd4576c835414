package app.telbelio.mobile.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.data.model.PAYMENT_PROVIDERS
import app.telbelio.mobile.data.model.PaymentLink
import app.telbelio.mobile.data.model.paymentPlaceholder
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

// One editable row per payment link, with reorder, remove and a provider dropdown.
@Composable
private fun PaymentRow(
    item: PaymentLink,
    onChange: (PaymentLink) -> Unit,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Open state is remembered per row, so opening one row's dropdown leaves the others closed.
    var expanded by remember { mutableStateOf(false) }
    // A platform code missing from PAYMENT_PROVIDERS falls back to showing the raw code, so an
    // unknown provider still renders instead of a blank label.
    val providerName = PAYMENT_PROVIDERS.firstOrNull { it.first == item.platform }?.second ?: item.platform

    // The provider box and the URL field share the space left after the fixed-width icons in a 0.4
    // to 0.6 split, e.g. 100dp left gives 40dp and 60dp.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
            // Both arrows carry the test tag D25, so a test matching that tag finds two nodes per
            // row.
            Icon(
                Icons.Outlined.KeyboardArrowUp,
                contentDescription = "Move up",
                tint = TextGray,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onMoveUp)
                    .testTag("D25"),
            )
            // The drag handle has no click or drag handler; reordering happens only through the
            // arrows.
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
            // The menu is a child of this Box, so it anchors under the provider field; tapping
            // outside or picking an item both reset expanded so it never stays open.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                PAYMENT_PROVIDERS.forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { expanded = false; onChange(item.copy(platform = code)) },
                    )
                }
            }
        }

        Spacer(Modifier.width(6.dp))

        // Edits go back only through onChange with a copy of the item; the field shows item.url as
        // passed in, so the caller must store the copy for typing to appear.
        OutlinedTextField(
            value = item.url,
            onValueChange = { onChange(item.copy(url = it)) },
            placeholder = { Text(paymentPlaceholder(item.platform), fontSize = 11.sp) },
            modifier = Modifier.weight(0.6f),
            singleLine = true,
            colors = fieldColors(),
        )

        // Removal fires onRemove at once, with no confirmation step.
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
