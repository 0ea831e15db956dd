/*
 * Launches MainActivity through the rule inherited from AppTabTest and checks the app shell: the
 * first screen, local mode, the tab bar, the add button and its toast. shown queries the semantics
 * tree without asserting, so it returns false instead of failing when nothing matches. restart
 * recreates the activity and waits for the 更多 tab to appear again.
 */
package com.evveza.itodo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.evveza.itodo.ui.habits.AppTabTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 应用外壳：首屏、本地模式、标签栏、添加按钮与提示，都从 MainActivity 启动。 */
class AppShellTest : AppTabTest() {
    private val fab = hasContentDescription("新建任务")

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * A screen marker matches either visible text or a content description.
     */
    private fun marker(text: String) = hasText(text) or hasContentDescription(text)
    /**
     * Only clickable nodes with the label count, and onFirst is taken when the label shows up more
     * than once.
     */
    private fun tab(label: String) = rule.onAllNodes(hasText(label) and hasClickAction()).onFirst()

    private fun restart() {
        rule.activityRule.scenario.recreate()
        waitFor(hasText("更多"))
    }

    /** 全新安装 → 登录页；本地模式 → 带标签栏的主界面；重启后仍是本地模式，且按保存的页签顺序。 */
    @Test
    fun freshInstallLocalModeAndRestart() {
        waitFor(hasText("注册"))
        enterLocalMode()
        restart()
        // After the restart the app stays in local mode, so the login screen's 注册 is absent.
        assertEquals(false, shown(hasText("注册")))

        // 保存的页签顺序到达标签栏：统计排到第一位
        runBlocking { container.prefs.setMenuOrder("stats,tasks,calendar,focus,habits") }
        restart()
        // Compares the left edges of two tabs in root coordinates.
        val left = { label: String -> tab(label).fetchSemanticsNode().boundsInRoot.left }
        assertTrue(left("统计") < left("任务"))
    }

    /** 九个页签各自打开其界面；"更多"展开第二行；专注进行中标签栏隐藏。 */
    @Test
    fun tabBarOpensEveryTab() {
        enterLocalMode()
        val markers = listOf(
            "任务" to "点击右下角 + 添加任务", "日历" to "切换月样式", "四象限" to "范围", "专注" to "开始专注",
            "习惯" to "还没有习惯", "课程" to "课程表", "统计" to "任务统计", "纪念日" to "还没有纪念日", "设置" to "主题模式",
        )
        // 纪念日 is hidden until 更多 expands the second row.
        assertEquals(false, shown(hasText("纪念日")))
        tab("更多").performClick()
        for ((label, screen) in markers) {
            tab(label).performClick()
            waitFor(marker(screen))
        }
        tab("专注").performClick()
        rule.onNodeWithText("开始专注").performClick()
        // While focusing, both the 更多 tab and the add button must be gone.
        rule.waitUntil(5_000) { !shown(hasText("更多")) && !shown(fab) }
        rule.onNodeWithText("结束专注").performClick()
        waitFor(hasText("更多"))
    }

    /** 添加按钮：任务页打开快速添加；纪念日页让该页新建；拖动后位置重启仍在；设置页没有它。 */
    @Test
    fun addButton() {
        enterLocalMode()
        rule.onNode(fab).performTouchInput { click() }
        waitFor(hasText("准备做什么？"))
        restart()

        tab("更多").performClick()
        tab("纪念日").performClick()
        rule.onNode(fab).performTouchInput { click() }
        waitFor(hasText("添加纪念日"))
        restart()

        val before = rule.onNode(fab).fetchSemanticsNode().boundsInRoot
        // Drags the button 40 px left and 300 px up over 400 ms.
        rule.onNode(fab).performTouchInput { swipe(center, center + Offset(-40f, -300f), 400) }
        rule.waitForIdle()
        val moved = rule.onNode(fab).fetchSemanticsNode().boundsInRoot
        assertNotEquals(before, moved)
        // Waits until the dragged offset is persisted, otherwise the restart below could read no
        // offset.
        rule.waitUntil(5_000) { runBlocking { container.prefs.fabOffset() } != null }
        restart()
        // After the restart the button must come back to exactly the dragged bounds.
        rule.waitUntil(5_000) { rule.onNode(fab).fetchSemanticsNode().boundsInRoot == moved }

        tab("更多").performClick()
        tab("设置").performClick()
        waitFor(marker("主题模式"))
        assertEquals(false, shown(fab))
    }

    /** 提示：快速添加一条任务后显示"已添加"，随后自动消失。 */
    @Test
    fun toastShowsAndGoesAway() {
        enterLocalMode()
        rule.onNode(fab).performTouchInput { click() }
        waitFor(hasText("准备做什么？"))
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("买牛奶")
        rule.onNodeWithContentDescription("提交").performClick()
        waitFor(hasText("已添加「买牛奶」"))
        // The toast has to disappear by itself within five seconds.
        rule.waitUntil(5_000) { !shown(hasText("已添加「买牛奶」")) }
    }
}
