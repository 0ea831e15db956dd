package com.evveza.itodo.data.local

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.TaskSort
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Task
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class LocalRepository(
    private val db: LocalDatabase,
    private val json: Json,
) {

    // ── Tasks ──
    suspend fun listTasks(view: String?, listId: String?, tagId: String?): List<Task> {
        // Filters don't combine: listId wins over tagId, which wins over view, and a null or
        // unknown view lists all active tasks.
        val base: List<Task> = when {
            listId != null -> db.taskDao().byList(listId).map { it.toModel() }
            tagId != null -> {
                val ids = db.taskTagDao().forTag(tagId).map { it.task_id }.toSet()
                // Only active tasks are searched, so completed tasks carrying the tag are left
                // out.
                db.taskDao().allActive().filter { it.id in ids }.map { it.toModel() }
            }
            view == "inbox" -> db.taskDao().inbox().map { it.toModel() }
            view == "completed" -> db.taskDao().completed().map { it.toModel() }
            else -> db.taskDao().allActive().map { it.toModel() }
        }
        val listNames = listNames()
        val sorted = base.sortedWith { a, b ->
            TaskSort.compareTasks(
                a, b,
                isCompleted = { it.isCompleted },
                position = { it.position },
                priority = { it.priority },
                dueDate = { it.dueDate?.let(DateUtil::parse) },
                createdAt = { it.createdAt?.let(DateUtil::parse) },
            )
        }
        // Tags are attached after sorting. listName stays null when the task has no list or its id
        // has no entry in listNames.
        return attachTags(sorted).map { task ->
            task.copy(listName = task.listId?.let { listNames[it] })
        }
    }

    suspend fun getTask(id: String?): Task {
        val row = db.taskDao().byId(id) ?: throw LocalRepositoryException.notFound("任务")
        val tagIds = db.taskTagDao().forTask(id).map { it.tag_id }
        val tags = tagIds.mapNotNull { db.tagDao().byId(it) }.map { it.toModel() }
        val names = listNames()
        // An empty tag list is stored as null, not an empty list.
        return row.toModel(tags = tags.ifEmpty { null }, listName = row.list_id?.let { names[it] })
            ?: throw LocalRepositoryException.notFound("任务")
    }

    private fun serializeSubtasks(subtasks: List<Subtask>?): String? =
        subtasks?.let { json.encodeToString(ListSerializer(Subtask.serializer()), it) }

}
