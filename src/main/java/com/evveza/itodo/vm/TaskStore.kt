/*
 * Holds Compose-observable task, list and tag state and updates it from coroutines launched on
 * container.appScope, with reads and writes going through container.services. Selection setters
 * change scope, selectedList and selectedTag and then call load(), which reads those fields when
 * its coroutine runs, fetches tasks, filters them on the client and reschedules reminders.
 * Mutations call the service, then either patch `tasks` in place or reload, and bump refreshTick
 * so other observers know to refresh. Failures never propagate: each operation stores a message in
 * `error` and, where it takes one, calls onDone with null.
 */
package com.evveza.itodo.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.data.model.clientFiltered
import com.evveza.itodo.notif.TaskNotificationScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 持有可观察的任务、清单与标签状态，通过 container.services 读写数据。
 */
class TaskStore(private val container: AppContainer) {

    /**
     * Scope, selectedList and selectedTag together decide what load() fetches; the select* methods
     * keep at most one of list or tag set, and reset scope to INBOX when either is chosen.
     */
    var scope by mutableStateOf(TaskScope.INBOX)
    var selectedList by mutableStateOf<TaskList?>(null)
        private set
    var selectedTag by mutableStateOf<Tag?>(null)
        private set

    var tasks by mutableStateOf<List<Task>>(emptyList())
        private set
    var taskLists by mutableStateOf<List<TaskList>>(emptyList())
        private set
    var tags by mutableStateOf<List<Tag>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** 清单与标签是否已加载。 */
    var metadataLoaded by mutableStateOf(false)
        private set

    // Bumped after each task change so observers can refresh.
    private val _refreshTick = MutableStateFlow(0)
    val refreshTick: StateFlow<Int> = _refreshTick

    fun selectSmartView(smart: String) {
        // An unrecognised name keeps the current scope, but the list and tag selection is still
        // cleared and a reload still runs.
        scope = TaskScope.from(smart) ?: scope
        selectedList = null
        selectedTag = null
        load()
    }

    fun selectList(list: TaskList) {
        selectedList = list
        selectedTag = null
        scope = TaskScope.INBOX
        load()
    }

    fun selectTag(tag: Tag) {
        selectedTag = tag
        selectedList = null
        scope = TaskScope.INBOX
        load()
    }

    /**
     * Selection state is read inside the coroutine, so a selection change made before it starts is
     * what gets fetched; overlapping calls each write `tasks`, and the one that finishes last
     * wins.
     */
    fun load() {
        container.appScope.launch {
            isLoading = true
            try {
                var list = container.services.tasks(
                    scope = scope,
                    listId = selectedList?.id,
                    tagId = selectedTag?.id,
                )
                // Filter the fetched tasks on the client.
                list = when {
                    // With a list or tag selected, both completed and trashed tasks are dropped;
                    // otherwise every scope except COMPLETED drops trashed tasks and applies
                    // clientFiltered, and COMPLETED keeps the list as returned.
                    selectedList != null || selectedTag != null ->
                        list.filter { !it.isCompleted && !it.isTrashed }
                    scope != TaskScope.COMPLETED ->
                        list.filter { !it.isTrashed && it.clientFiltered(scope) }
                    else -> list
                }
                tasks = list
                // Reschedule reminder notifications for all active tasks (not only this view's, whose
                // absence would cancel the others), passing the user's task-notification setting.
                TaskNotificationScheduler.scheduleTaskReminders(
                    container.context,
                    runCatching { container.services.activeTasks() }.getOrDefault(tasks),
                    container.prefs.taskNotificationsFlow.first(),
                )
                // The error is cleared only after the fetch and the reminder scheduling both
                // succeed.
                error = null
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * This does not touch isLoading. metadataLoaded becomes true only if both the list and tag
     * fetches succeed; if the tag fetch throws, taskLists is already replaced but the flag stays
     * false.
     */
    fun loadMetadata() {
        container.appScope.launch {
            try {
                taskLists = container.services.taskLists()
                tags = container.services.tags()
                metadataLoaded = true
            } catch (e: Exception) {
                error = e.message ?: "加载清单失败"
            }
        }
    }

    /**
     * This fetches metadata and all active tasks in one pass, bypassing scope and selection and
     * skipping load()'s client filter.
     */
    fun loadAllActive() {
        container.appScope.launch {
            isLoading = true
            try {
                taskLists = container.services.taskLists()
                tags = container.services.tags()
                metadataLoaded = true
                tasks = container.services.activeTasks()
                TaskNotificationScheduler.scheduleTaskReminders(
                    container.context,
                    tasks,
                    container.prefs.taskNotificationsFlow.first(),
                )
                error = null
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Only clears the flag; callers that check metadataLoaded are expected to call loadMetadata()
     * again.
     */
    fun markMetadataDirty() {
        metadataLoaded = false
    }

    fun toggle(task: Task, onDone: (Task?) -> Unit = {}) {
        container.appScope.launch {
            try {
                val toggled = container.services.toggle(task)
                // A non-repeating task that is now completed is removed locally without a fetch,
                // and its alarm is cancelled, e.g. repeat 0 and isCompleted true. Any other
                // result, such as an uncompleted task or repeat 1, triggers a full reload.
                if (toggled.repeat == 0 && toggled.isCompleted) {
                    tasks = tasks.filter { it.id != toggled.id }
                    TaskNotificationScheduler.remove(container.context, toggled.id)
                } else {
                    load()
                }
                // load() runs in its own coroutine, so onDone may run before `tasks` holds the
                // reloaded list.
                onDone(toggled)
                _refreshTick.value = _refreshTick.value + 1
            } catch (e: Exception) {
                error = e.message ?: "操作失败"
                onDone(null)
            }
        }
    }

    /**
     * Builds a TaskInput from the arguments. The reminder, repeat and weekday values are passed
     * through as plain ints without checks here.
     */
    fun add(
        title: String,
        description: String? = null,
        dueDate: String? = null,
        priority: Int = 0,
        listId: String? = null,
        tagIds: List<String> = emptyList(),
        reminderType: Int = 0,
        repeatType: Int = 0,
        repeatWeekdays: Int = 0,
        repeatEndDate: String? = null,
        onDone: (Task?) -> Unit = {},
    ) {
        container.appScope.launch {
            try {
                val input = TaskInput(
                    title = title,
                    description = description,
                    dueDate = dueDate,
                    priority = priority,
                    listId = listId,
                    tagIds = tagIds,
                    reminderType = reminderType,
                    repeat = repeatType,
                    repeatWeekdays = repeatWeekdays,
                    repeatEndDate = repeatEndDate,
                )
                val newTask = container.services.createTask(input)
                // Refresh the list so the new task shows up.
                load()
                // Receives the task returned by createTask, not one read back from the reload.
                onDone(newTask)
                _refreshTick.value = _refreshTick.value + 1
            } catch (e: Exception) {
                error = e.message ?: "创建失败"
                onDone(null)
            }
        }
    }

    fun update(
        taskId: String,
        title: String? = null,
        description: String? = null,
        dueDate: String? = null,
        priority: Int? = null,
        listId: String? = null,
        tagIds: List<String>? = null,
        reminderType: Int? = null,
        repeatType: Int? = null,
        repeatWeekdays: Int? = null,
        repeatEndDate: String? = null,
        onDone: (Task?) -> Unit = {},
    ) {
        container.appScope.launch {
            try {
                // Each null argument means keep the current value from the loaded task. A field
                // therefore cannot be cleared to null through this method, and if the task is not
                // in `tasks`, unspecified fields fall back to the defaults below instead of the
                // stored values.
                val current = tasks.find { it.id == taskId }
                val input = TaskInput(
                    title = title ?: current?.title ?: "",
                    description = description ?: current?.description,
                    dueDate = dueDate ?: current?.dueDate,
                    priority = priority ?: current?.priority ?: 0,
                    listId = listId ?: current?.listId,
                    tagIds = tagIds ?: current?.tags?.map { it.id }.orEmpty(),
                    reminderType = reminderType ?: current?.reminderType ?: 0,
                    repeat = repeatType ?: current?.repeat ?: 0,
                    repeatWeekdays = repeatWeekdays ?: current?.repeatWeekdays ?: 0,
                    repeatEndDate = repeatEndDate ?: current?.repeatEndDate,
                )
                val updated = container.services.updateTask(taskId, input)
                load()
                // Success passes the updated task; failure passes null below.
                onDone(updated)
                _refreshTick.value = _refreshTick.value + 1
            } catch (e: Exception) {
                error = e.message ?: "更新失败"
                onDone(null)
            }
        }
    }

    fun delete(taskId: String) {
        container.appScope.launch {
            try {
                // The removal and the alarm's cancelling are applied only after the service call
                // succeeds; no reload follows.
                container.services.deleteTask(taskId)
                tasks = tasks.filter { it.id != taskId }
                TaskNotificationScheduler.remove(container.context, taskId)
                _refreshTick.value = _refreshTick.value + 1
            } catch (e: Exception) {
                error = e.message ?: "删除失败"
            }
        }
    }

    /** Persist subtasks for a task (local mode only). */
    fun updateSubtasks(taskId: String, subtasks: List<Subtask>) {
        // Outside local mode this returns without doing anything. A failed save sets `error`, and
        // refreshTick is not bumped.
        container.appScope.launch {
            try {
                if (!container.localMode) return@launch
                container.localRepository.updateTask(
                    taskId,
                    subtasks = subtasks,
                )
                load()
            } catch (e: Exception) {
                error = e.message ?: "保存失败"
            }
        }
    }

    fun createList(name: String, icon: String? = null, onDone: (TaskList?) -> Unit = {}) {
        container.appScope.launch {
            try {
                // The full list is refetched rather than appending the returned one, so the order
                // matches the service. Tasks are not reloaded.
                val list = container.services.createTaskList(name, icon)
                taskLists = container.services.taskLists()
                onDone(list)
            } catch (e: Exception) {
                error = e.message ?: "创建清单失败"
                onDone(null)
            }
        }
    }

    fun deleteList(id: String) {
        container.appScope.launch {
            try {
                container.services.deleteTaskList(id)
                // The selection is reset before reloading so that load() does not query a list
                // that no longer exists.
                if (selectedList?.id == id) {
                    selectedList = null
                    scope = TaskScope.INBOX
                }
                taskLists = container.services.taskLists()
                load()
            } catch (e: Exception) {
                error = e.message ?: "删除清单失败"
            }
        }
    }

    fun createTag(name: String, color: Long? = null, onDone: (Tag?) -> Unit = {}) {
        container.appScope.launch {
            try {
                // Like createList, this refetches every tag after creating one and invokes onDone
                // with the created tag.
                val tag = container.services.createTag(name, color)
                tags = container.services.tags()
                onDone(tag)
            } catch (e: Exception) {
                error = e.message ?: "创建标签失败"
                onDone(null)
            }
        }
    }

    fun deleteTag(id: String) {
        container.appScope.launch {
            try {
                container.services.deleteTag(id)
                // The selection is cleared before the reload, for the same reason as in
                // deleteList.
                if (selectedTag?.id == id) {
                    selectedTag = null
                    scope = TaskScope.INBOX
                }
                tags = container.services.tags()
                load()
            } catch (e: Exception) {
                error = e.message ?: "删除标签失败"
            }
        }
    }

    /** 清单名；未选清单或清单已不存在时为「收件箱」。 */
    fun listNameLabel(id: String?): String = taskLists.firstOrNull { it.id == id }?.name ?: "收件箱"

    fun tagsFor(ids: Set<String>): List<Tag> = tags.filter { it.id in ids }

    /** 重复任务的截止提示；未设截止日时为空。 */
    fun taskRepeatRemainingText(task: Task): String =
        DateUtil.dateKeyOf(task.repeatEndDate)?.let { "（截止 $it）" } ?: ""

    companion object {
        /**
         * Returns the exception's message, or a generic fallback string when the message is null.
         */
        fun errorText(e: Exception): String = e.message ?: "请求失败"
    }
}
