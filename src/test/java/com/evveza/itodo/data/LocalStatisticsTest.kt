/*
 * Builds three tasks in local mode and checks every figure of the statistics summary that
 * AppServices computes from them. The tasks are: one overdue with high priority, one with no
 * priority, and one completed in a list.
 */
package com.evveza.itodo.data

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalStatisticsTest : LocalModeTest() {

    @Test
    fun statisticsFromStoredTasks() = runBlocking {
        val list = services.createTaskList("工作")
        // An ISO timestamp one day in the past makes the first task overdue.
        val yesterday = DateUtil.isoString(DateUtil.addDays(System.currentTimeMillis(), -1))
        services.createTask(TaskInput("逾期的高优先级", dueDate = yesterday, priority = 3))
        services.createTask(TaskInput("没有优先级"))
        services.toggle(services.createTask(TaskInput("已完成", listId = list.id, priority = 2)))

        val s = services.statistics()
        // Trace of the expected figures: 3 tasks created, 1 toggled complete, 2 still active, and
        // 1 of those due yesterday. All 3 were created today and 1 was completed today.
        assertEquals(listOf(3, 1, 2, 1, 3, 1), listOf(s.total, s.completed, s.active, s.overdue, s.createdToday, s.completedToday))
        // The rate is 1 of 3, which is 33.33…. The 0.0 delta means the value must already be
        // rounded to exactly 33.3.
        assertEquals(33.3, s.completionRate, 0.0)
        // The completed priority-2 task is absent, so only active tasks are grouped. Priorities
        // are string keys, and "0" stands for no priority.
        assertEquals(mapOf("3" to 1, "0" to 1), s.byPriority)
        // The last of the seven daily buckets is today, holding all 3 creations and the 1
        // completion.
        assertEquals(listOf(3, 1), s.last7Days.last().let { listOf(it.createdCount, it.completedCount) })
        assertEquals(7, s.last7Days.size)
        // The single list holds 1 task, and that task is complete, so its rate is 100.0.
        assertEquals(listOf("工作", 1, 1, 100.0), s.byList.single().let { listOf(it.name, it.total, it.completed, it.completionRate) })
    }
}
