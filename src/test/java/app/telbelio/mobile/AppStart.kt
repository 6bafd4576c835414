package app.telbelio.mobile

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric, against the backend that
 * -Dtelbelio.base names (the stub server). Prints the texts of the first screen and leaves a
 * screenshot of it in target/start.png. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Gives the first screen's network calls time to answer.
        repeat(20) { compose.waitForIdle(); Thread.sleep(100) }
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Backend: " + (System.getProperty("telbelio.base") ?: "default"))
        println("First screen: " + texts.joinToString(" | "))
        compose.activityRule.scenario.onActivity { activity ->
            File("target/start.png").outputStream().use {
                activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}
