/*
 * Drives the statistics tab through the shared app test base. One test seeds tasks locally and
 * checks the completion figures worked out from them. The other opens the tab while nothing
 * answers on the server port, then checks that retry recovers once a server runs and a token is
 * set.
 */
package com.evveza.itodo.ui.stats

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.ui.habits.AppTabTest
import kotlinx.coroutines.runBlocking
import org.junit.Test

class StatsTabTest : AppTabTest() {
    @Test
    fun statisticsComputedFromTheTasksMade() {
        enterLocalMode()
        data {
            val work = createTaskList("工作", "💼")
            // Only this task of the three is toggled, so the totals read 1 / 3 and 33%; the work
            // list holds two tasks and reads 1/2 and 50%.
            toggle(createTask(TaskInput("写周报", priority = 3, listId = work.id)))
            createTask(TaskInput("开会", priority = 2, listId = work.id, dueDate = DateUtil.isoString(DateUtil.addDays(DateUtil.startOfToday(), -2))))
            createTask(TaskInput("买菜"))
        }
        openTab("统计")
        waitFor(hasText("1 / 3"))
        rule.onNodeWithText("33%").assertExists()
        rule.onNodeWithText("近 7 天趋势").assertExists()
        // The trend chart is expected to label today with the last five characters of its date
        // key.
        rule.onNodeWithText(DateUtil.dateKey(System.currentTimeMillis()).takeLast(5)).assertExists()
        rule.onNodeWithText("优先级分布（未完成）").assertExists()
        rule.onNodeWithText("工作").assertExists()
        rule.onNodeWithText("1/2").assertExists()
        rule.onNodeWithText("50%").assertExists()
    }

    @Test
    fun serverDownShowsErrorAndRetryLoads() {
        val port = freePort()
        useServer(port, "stale")
        openTab("统计")
        waitFor(hasText("加载失败"))
        // The failure is awaited before anything is started on this port; the newly registered
        // account has no tasks, so retrying must show 0 / 0.
        startServer(port)
        val token = registerOnServer(port)
        runBlocking { container.setToken(token) }
        rule.onNodeWithText("重试").performClick()
        waitFor(hasText("0 / 0"))
        rule.onNodeWithText("加载失败").assertDoesNotExist()
    }
}
