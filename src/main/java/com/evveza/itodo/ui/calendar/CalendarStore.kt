/*
 * Keeps the calendar's tasks, loading flag and error text as Compose state, updated by coroutines
 * launched in the app-wide scope. load replaces the task list with the active tasks. toggle
 * changes one task, then reloads and reschedules reminders.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.notif.TaskNotificationScheduler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CalendarStore(private val container: AppContainer) {
    var tasks by mutableStateOf<List<Task>>(emptyList())
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        container.appScope.launch {
            isLoading = true
            try {
                tasks = container.services.activeTasks()
                error = null
            } catch (err: Exception) {
                // A failed fetch keeps the previous tasks, and a fixed message stands in when the
                // exception has none.
                error = err.message ?: "无法加载日历"
            } finally {
                // The flag clears whether the fetch succeeded or threw.
                isLoading = false
            }
        }
    }

    fun toggle(task: Task) {
        container.appScope.launch {
            try {
                container.services.toggle(task)
                // Reloads only after a successful toggle; a failed toggle leaves tasks unchanged.
                // The alarms follow at once, as after a tick in 任务.
                load()
                // load() runs in its own coroutine, so scheduling does not wait for it and fetches
                // the active tasks again instead of reading tasks.
                TaskNotificationScheduler.scheduleTaskReminders(
                    container.context, container.services.activeTasks(), container.prefs.taskNotificationsFlow.first())
            } catch (err: Exception) {
                // A failure in the toggle, the fetch or the scheduling ends up here.
                error = err.message ?: "操作失败"
            }
        }
    }
}
