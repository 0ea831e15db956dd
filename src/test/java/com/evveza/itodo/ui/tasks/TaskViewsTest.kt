/*
 * Checks task views in local mode using seeded data. One test covers which tasks each smart view,
 * list and tag shows. Another covers how each sort option orders rows and that the last choice
 * survives an activity restart. A third covers grouping under date headers and the empty-state
 * label.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TaskViewsTest : TasksTabTest() {

    @Test
    fun smartViewsListsAndTagsShowTheirTasks() {
        enterLocalMode()
        val (list, tag) = runBlocking { container.services.createTaskList("工作", "💼") to container.services.createTag("紧急", null) }
        val done = seed(
            TaskInput("今天的事", dueDate = dueInDays(0, 23, 59)),
            TaskInput("明天的事", dueDate = dueInDays(1, 9)),
            TaskInput("五天后的事", dueDate = dueInDays(5, 9)),
            TaskInput("过期的事", dueDate = dueInDays(-2, 9)),
            TaskInput("清单里的事", listId = list.id),
            TaskInput("带标签的事", tagIds = listOf(tag.id)),
            TaskInput("做完的事"),
        ).last()
        // Only the last seeded task is toggled, which makes it the single completed one.
        runBlocking { container.services.toggle(done) }
        val all = listOf("今天的事", "明天的事", "五天后的事", "过期的事", "清单里的事", "带标签的事", "做完的事")
        // The inbox leaves out the task filed in the work list and the completed task; 未来 7 天
        // covers today, tomorrow and five days out, but not the overdue task.
        val expected = mapOf(
            "任务箱" to listOf("今天的事", "明天的事", "五天后的事", "过期的事", "带标签的事"),
            "今天" to listOf("今天的事"),
            "明天" to listOf("明天的事"),
            "未来 7 天" to listOf("今天的事", "明天的事", "五天后的事"),
            "已完成" to listOf("做完的事"),
            "已逾期" to listOf("过期的事"),
            "工作" to listOf("清单里的事"),
            "#紧急" to listOf("带标签的事"),
        )
        expected.forEach { (view, shown) ->
            chooseView(view)
            // A view passes only when every title is visible exactly when it is expected, so extra
            // rows fail just as missing ones do.
            rule.waitUntil(10_000) { all.all { (it in shown) == has(it) } }
        }
    }

    @Test
    fun sortOptionsOrderTasksAndTheChoiceSurvivesARestart() {
        enterLocalMode()
        // 创建顺序（默认）B C A；优先级 C A B；到期 C B A；标题 A B C
        seed(
            TaskInput("B 任务", dueDate = dueInDays(10, 12), priority = 0),
            TaskInput("C 任务", dueDate = dueInDays(10, 9), priority = 3),
            TaskInput("A 任务", dueDate = dueInDays(10, 20), priority = 2),
        )
        chooseView("任务箱")
        waitFor("C 任务")
        // Screen order: the three titles sorted by the top edge of their last drawn node.
        fun order() = listOf("A 任务", "B 任务", "C 任务").sortedBy { top(it) }
        fun sortBy(option: String) {
            rule.onNodeWithContentDescription("排序").performClick()
            text(option).performClick()
            rule.waitForIdle()
        }
        sortBy("按优先级"); assertEquals(listOf("C 任务", "A 任务", "B 任务"), order())
        // All three fall on the same day ten days out, so due order follows the hours 9, 12 and
        // 20.
        sortBy("按到期时间"); assertEquals(listOf("C 任务", "B 任务", "A 任务"), order())
        sortBy("按标题"); assertEquals(listOf("A 任务", "B 任务", "C 任务"), order())
        sortBy("默认排序"); assertEquals(listOf("B 任务", "C 任务", "A 任务"), order())
        sortBy("按标题")

        // Title sort is chosen last so that after the restart it cannot be mistaken for the
        // default order B C A.
        rule.activityRule.scenario.recreate()
        enterLocalMode()
        waitFor("C 任务")
        // 排序偏好在首帧之后读出
        rule.waitUntil(10_000) { order() == listOf("A 任务", "B 任务", "C 任务") }
    }

    @Test
    fun tasksSitUnderDateHeadersAndAnEmptyViewSaysSo() {
        enterLocalMode()
        chooseView("任务箱")
        waitFor("暂无任务")
        seed(TaskInput("晚点再说"), TaskInput("明早开会", dueDate = dueInDays(1, 9)), TaskInput("补交报告", dueDate = dueInDays(-1, 9)))
        chooseView("任务箱")
        waitFor("明早开会")
        assertFalse(has("暂无任务"))
        val headers = listOf("已逾期", "明天", "无日期")
        val rows = listOf("补交报告", "明早开会", "晚点再说")
        // 每个标题在其任务之上，且在下一组之前
        val tops = headers.zip(rows).flatMap { (h, r) -> listOf(top(h), top(r)) }
        // The interleaved header and row tops must already be in ascending order, so each header
        // sits above its task and each task above the next header.
        assertEquals(tops.sorted(), tops)
    }
}
