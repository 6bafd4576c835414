package app.telbelio.mobile.ui.screens.claim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.ui.theme.TextGray

// Label content of the "scan a different card" text button on the claim screen.
internal val scanDifferentCardContent: @Composable RowScope.() -> Unit = {
    Text("Scan a different card", fontSize = 12.sp, color = TextGray)
}
