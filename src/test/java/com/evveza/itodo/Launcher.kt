/*
 * Launches MainActivity under Robolectric on a fixed phone-sized screen and waits until the
 * Compose semantics tree shows any text. It then renders the window's decor view into
 * target/screen.png and prints every text it found. The tree walk runs twice. The first run is
 * only the wait condition; the second runs after idling, so the printed list matches the settled
 * screen that was drawn.
 */
package com.evveza.itodo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 启动器：`mvn -B test -Dtest=Launcher`。经清单里的 Application 启动 MainActivity（与真机启动相同），
 * 等首屏出现，把屏幕画到 target/screen.png，并打印屏幕上的文字。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    /**
     * The rule launches MainActivity before the test. It exposes both the Compose semantics tree
     * and the ActivityScenario used for drawing.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // 首屏：恢复登录态后出现的第一批文字
        rule.waitUntil(10_000) { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).isNotEmpty() }
        // Text can appear before later recompositions and layout finish, so idling first keeps the
        // PNG and the printed texts in step.
        rule.waitForIdle()
        val texts = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is exactly the decor view's size in ARGB_8888, and draw paints into it.
            // Real pixels depend on the NATIVE graphics mode set on the class.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the JVM working directory, and mkdirs creates
            // target/ if it does not exist yet.
            val out = File("target/screen.png").apply { parentFile?.mkdirs() }
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${out.absolutePath} (${view.width}x${view.height})")
        }
        texts.forEach(::println)
    }

    /**
     * Depth-first pre-order walk, so a node's own text comes before its children's. Multi-part
     * Text values are joined with spaces, and an empty editable field contributes nothing. The
     * walk uses the unmerged tree, so each child reports its text separately instead of through a
     * merged parent.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap(::texts)
}
