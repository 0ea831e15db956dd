/*
 * Keeps anniversary tasks in Compose state so that readers recompose when tasks, isLoading or
 * error change. load fills the list, save writes and then reloads, and delete trims it. Each call
 * runs on container.appScope, and failures land in error instead of being thrown.
 */
package com.evveza.itodo.ui.anniversary

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import kotlinx.coroutines.launch

class AnniversaryStore(private val container: AppContainer) {
    /**
     * Only load, and delete after a successful service call, replace this list, each time with a
     * new list.
     */
    var tasks by mutableStateOf<List<Task>>(emptyList())
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * 拉取活动任务，只保留未完成、未删除、`repeat == 5` 且有 `dueDate` 的项。
     *
     * 这里只做过滤，不排序。
     */
    fun load() {
        container.appScope.launch {
            isLoading = true
            try {
                val all = container.services.activeTasks()
                tasks = all.filter { !it.isCompleted && !it.isTrashed && it.repeat == 5 && it.dueDate != null }
                error = null
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally { isLoading = false }
        }
    }
    /**
     * Edits keep the task's other fields but force repeat 5 and repeatWeekdays 0. New tasks get
     * only a title, a date and repeat 5. onDone runs after success or failure.
     */
    fun save(editing: Task?, title: String, dueDateIso: String, onDone: () -> Unit) {
        container.appScope.launch {
            try {
                if (editing != null) container.services.updateTask(
                    editing.id,
                    TaskInput(
                        title = title,
                        description = editing.description,
                        dueDate = dueDateIso,
                        priority = editing.priority,
                        listId = editing.listId,
                        tagIds = editing.tags?.map { it.id } ?: emptyList(),
                        reminderType = editing.reminderType,
                        repeat = 5,
                        repeatWeekdays = 0,
                    ),
                )
                else container.services.createTask(
                    TaskInput(title = title, dueDate = dueDateIso, repeat = 5),
                )
                // load starts its own coroutine, so onDone can run before the list refreshes.
                load(); onDone()
            } catch (e: Exception) { error = e.message ?: "保存失败"; onDone() }
        }
    }
    fun delete(task: Task) {
        container.appScope.launch {
            // Drops the task locally instead of reloading, and only if deleteTask returns without
            // throwing.
            try { container.services.deleteTask(task.id); tasks = tasks.filter { it.id != task.id } }
            catch (e: Exception) { error = e.message ?: "删除失败" }
        }
    }
}
