/*
 * Holds fixed composable lambdas for row content, such as button labels, kept as object fields so
 * every caller reuses the same instances; @JvmField exposes each as a plain static field with no
 * getter.
 */
package app.telbelio.mobile.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.TextGray

internal object ComposableSingletonsComponents {
    // Empty row content
    @JvmField
    val emptyRowContent: @Composable RowScope.() -> Unit = { }
    /**
     * Logout label is gray Inter text at 13 sp, one size smaller than the cancel label.
     */
    @JvmField
    val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Logout", color = TextGray, fontSize = 13.sp, fontFamily = InterFamily)
    }
    /**
     * Cancel label is styled like the logout label but at 14 sp.
     */
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = TextGray, fontSize = 14.sp, fontFamily = InterFamily)
    }
}
