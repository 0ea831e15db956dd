/*
 * Provides the shared setup for the task tab tests: a Robolectric run of the main activity on a
 * fixed 411 by 891 dp screen, plus access to the application's container. It also covers entry
 * into local mode, seeding through the app's services, and text or content-description lookups
 * that poll for up to ten seconds. Most tests call enterLocalMode first, then seed data and switch
 * views with chooseView.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.MainActivity
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 任务页的用户路径：从登录页进入本地模式，再到「任务」标签。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class TasksTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    protected val container get() = (rule.activity.application as ITodoApplication).container

    /** 登录页点「本地模式」（偏好里已是本地模式时直接进入），等任务页出现。 */
    protected fun enterLocalMode() {
        // Either the login screen or the task page counts as ready.
        rule.waitUntil(10_000) { has("本地模式", substring = true) || has("切换视图", description = true) }
        if (!has("本地模式", substring = true) && !container.localMode) {
            // 偏好在同一进程的测试间保留：退出前一个测试留下的登录
            runBlocking { container.setToken(null) }
            rule.activityRule.scenario.recreate()
            rule.waitUntil(10_000) { has("本地模式", substring = true) }
        }
        if (has("本地模式", substring = true)) text("本地模式", substring = true).performClick()
        rule.waitUntil(10_000) { has("切换视图", description = true) }
    }

    /** 经应用自己的服务层写入任务。 */
    protected fun seed(vararg inputs: TaskInput): List<Task> = runBlocking { inputs.map { container.services.createTask(it) } }

    protected fun dueInDays(days: Int, hour: Int = 0, minute: Int = 0): String =
        DateUtil.isoString(DateUtil.addDays(System.currentTimeMillis(), days) + (hour * 60L + minute) * 60_000)

    /** 标题下拉里选视图、清单或标签。 */
    protected fun chooseView(name: String) {
        rule.onNodeWithContentDescription("切换视图").performClick()
        waitFor(name)
        // The name can appear more than once on screen, so the last drawn node, which is the open
        // dropdown's entry, is clicked.
        rule.onAllNodesWithText(name).onLast().performClick()
        rule.waitForIdle()
    }

    protected fun has(value: String, substring: Boolean = false, description: Boolean = false): Boolean =
        (if (description) rule.onAllNodesWithContentDescription(value, substring) else rule.onAllNodesWithText(value, substring))
            .fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(value: String, substring: Boolean = false) = rule.waitUntil(10_000) { has(value, substring) }

    protected fun waitGone(value: String, substring: Boolean = false) = rule.waitUntil(10_000) { !has(value, substring) }

    /** 同名节点中最后绘制的一个（弹层在上）。 */
    protected fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(value, substring).onLast()

    /**
     * Top edge of the last drawn node with this text, which subclasses use to compare vertical
     * order.
     */
    protected fun top(value: String): Float = rule.onAllNodesWithText(value).onLast().fetchSemanticsNode().boundsInRoot.top
}
