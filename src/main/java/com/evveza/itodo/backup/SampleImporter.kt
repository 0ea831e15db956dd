/*
 * Reads a bundled sample backup and imports iTodo backup JSON by recreating its lists, tags and
 * tasks through AppServices. An import optionally clears existing data, then creates lists and
 * tags while recording remote-id to local-id maps, and tasks use those maps to resolve their list
 * and tag references, so lists and tags must be processed before tasks. Failures and counts are
 * collected in ImportResult rather than thrown. Progress moves through fixed bands: 0.05, 0.1 to
 * 0.25 for lists, 0.25 to 0.35 for tags, 0.35 to 0.95 for tasks, then 1.0.
 */
package com.evveza.itodo.backup

import android.content.Context
import com.evveza.itodo.R
import com.evveza.itodo.data.AppServices
import com.evveza.itodo.data.model.TaskInput
import kotlinx.serialization.json.Json

/**
 * 测试导入数据加载器。
 *
 * 从 raw 资源 test_import_data 读取测试数据，并负责将备份 JSON 导入到本地。
 */
object SampleImporter {

    /**
     * Ignoring unknown keys lets a backup that carries extra fields still decode instead of
     * failing as a whole.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 从应用内嵌的 raw 资源读取测试数据；读取失败时返回 null。
     */
    fun readSampleData(context: Context): String? = try {
        // `use` closes the resource stream even when readText throws.
        context.resources.openRawResource(R.raw.test_import_data)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    } catch (e: Exception) {
        // Any failure, including a missing resource, becomes null, so callers only have to handle
        // absence.
        null
    }

    /**
     * 西文 shortcode（如 "briefcase", "home"）→ Unicode emoji 映射。
     * 外部导出可能使用单词形式的图标 shortcode，导入时转换为等效的 emoji。
     */
    private val SHORTCODE_TO_EMOJI: Map<String, String> = mapOf(
        // 通用
        "briefcase" to "💼",
        "home" to "🏠",
        "book" to "📖",
        "heart" to "❤️",
        "lightbulb" to "💡",
        "dumbbell" to "🏋️",
        "star" to "⭐",
        "flag" to "🚩",
        "calendar" to "📅",
        "shopping" to "🛒",
        "travel" to "✈️",
        "music" to "🎵",
        "camera" to "📷",
        "gift" to "🎁",
        "money" to "💰",
        "food" to "🍔",
        "coffee" to "☕",
        "car" to "🚗",
        "sport" to "⚽",
        "doctor" to "🏥",
        "pill" to "💊",
        "graduation" to "🎓",
        "code" to "💻",
        "list.bullet" to "📋",
        "tray" to "📥",
    )

    /**
     * 从 BackupData JSON 导入数据。
     *
     * 处理有效载荷：字符串化的 [BackupDataRaw]。MERGE 模式下清单按名称去重，
     * 标签亦然，任务按标题跳过。
     */
    suspend fun importBackupData(
        services: AppServices,
        jsonString: String,
        mode: ImportMode,
        progress: (Float) -> Unit = {}
    ): ImportResult {
        val result = ImportResult()

        // A decode exception and a null result both end in the same error message and an otherwise
        // empty result.
        val raw: BackupDataRaw = try {
            json.decodeFromString(BackupDataRaw.serializer(), jsonString)
        } catch (e: Exception) {
            null
        } ?: run {
            result.errors.add("无法解析备份：内容不是有效的 iTodo 备份")
            return result
        }
        // JSON that decodes but holds no tasks, lists or tags is rejected as not being a backup.
        if (raw.tasks.isEmpty() && raw.taskLists.isEmpty() && raw.tags.isEmpty()) {
            result.errors.add("无法解析备份：内容不是有效的 iTodo 备份")
            return result
        }

        progress(0.05f)

        if (mode == ImportMode.OVERWRITE) {
            // Clearing runs before anything is created. Tasks go first, then lists, then tags; a
            // failed read or delete is reported and stops the import, so old and new data don't mix.
            clearAllData(services, result)
            if (result.errors.isNotEmpty()) return result
        }

        progress(0.1f)

        // ── 清单：按名称去重 ──
        val existingLists = if (mode == ImportMode.MERGE) {
            // If reading the current lists fails, the empty fallback means every remote list is
            // created anew, with no name matching.
            runCatching { services.taskLists() }.getOrDefault(emptyList())
        } else emptyList()
        // For duplicate local names, associateBy keeps the last list with that name.
        val existingListNames = existingLists.associateBy { it.name }
        val createdListId = mutableMapOf<String, String>() // remote id → local id

        for ((i, remoteList) in raw.taskLists.withIndex()) {
            val existing = existingListNames[remoteList.name]
            if (existing != null) {
                // A remote list whose name already exists reuses the local id, so its tasks attach
                // to the existing list.
                createdListId[remoteList.id] = existing.id
            } else {
                try {
                    val created = services.createTaskList(
                        remoteList.name,
                        icon = emojiIcon(remoteList.icon),
                        color = remoteList.color
                    )
                    createdListId[remoteList.id] = created.id
                    result.createdLists++
                } catch (e: Exception) {
                    // A failed creation leaves no id mapping, so tasks that point to this list are
                    // skipped later.
                    result.errors.add("创建清单「${remoteList.name}」失败：${e.message ?: "未知错误"}")
                }
            }
            // For example, with 4 lists, i = 1 reports 0.1 + 2/4 × 0.15 = 0.175.
            progress(0.1f + (i + 1).toFloat() / raw.taskLists.size.coerceAtLeast(1) * 0.15f)
        }

        progress(0.25f)

        // ── 标签：按名称去重 ──
        val existingTags = if (mode == ImportMode.MERGE) {
            runCatching { services.tags() }.getOrDefault(emptyList())
        } else emptyList()
        val existingTagNames = existingTags.associateBy { it.name }
        val createdTagId = mutableMapOf<String, String>() // remote id → local id

        for ((i, remoteTag) in raw.tags.withIndex()) {
            val existing = existingTagNames[remoteTag.name]
            if (existing != null) {
                // Tags follow the same name matching as lists, and their ids go into a separate
                // map.
                createdTagId[remoteTag.id] = existing.id
            } else {
                try {
                    val created = services.createTag(remoteTag.name, color = remoteTag.color)
                    createdTagId[remoteTag.id] = created.id
                    result.createdTags++
                } catch (e: Exception) {
                    result.errors.add("创建标签「${remoteTag.name}」失败：${e.message ?: "未知错误"}")
                }
            }
            progress(0.25f + (i + 1).toFloat() / raw.tags.size.coerceAtLeast(1) * 0.1f)
        }

        progress(0.35f)

        // ── 任务：按标题去重 ──
        val existingTasks = if (mode == ImportMode.MERGE) {
            // Only active tasks are read, so a title that exists only on a task outside that set
            // is not treated as a duplicate.
            runCatching { services.activeTasks() }.getOrDefault(emptyList())
        } else emptyList()
        // The set is mutable because titles imported during this run are added to it, which also
        // removes duplicates inside the payload in MERGE mode.
        val existingTaskTitles = existingTasks.map { it.title }.toMutableSet()

        for ((i, remoteTask) in raw.tasks.withIndex()) {
            val title = remoteTask.title.trim()
            // Blank or whitespace-only titles are skipped in both modes, while the title check
            // applies only to MERGE.
            if (title.isEmpty() || (mode == ImportMode.MERGE && title in existingTaskTitles)) {
                result.skipped++
                continue
            }

            val localListId = remoteTask.listId?.let { createdListId[it] }
            // 清单 ID 非空但未导入 → 该任务引用的清单不在本次导入内容中，跳过
            if (remoteTask.listId != null && localListId == null) {
                result.skipped++
                continue
            }
            // Tag ids without a mapping are dropped and the task is still imported, unlike an
            // unresolved list id.
            val localTagIds = remoteTask.tagIds.mapNotNull { createdTagId[it] }

            try {
                // A null reminderType is stored as 0, and the other fields are passed through
                // unchanged apart from the trimmed title.
                services.createTask(
                    TaskInput(
                        title = title,
                        description = remoteTask.description,
                        dueDate = remoteTask.dueDate,
                        priority = remoteTask.priority,
                        listId = localListId,
                        tagIds = localTagIds,
                        reminderType = remoteTask.reminderType ?: 0,
                        repeat = remoteTask.repeat,
                        repeatWeekdays = remoteTask.repeatWeekdays,
                        isCompleted = remoteTask.isCompleted,
                        repeatEndDate = remoteTask.repeatEndDate
                    )
                )
                existingTaskTitles += title
                result.imported++
            } catch (e: Exception) {
                // A failed create counts as skipped and also records an error, so one task can
                // raise both counters' meaning.
                result.skipped++
                result.errors.add("任务「$title」导入失败：${e.message ?: "未知错误"}")
            }
            // Tasks fill the 0.35 to 0.95 band, and the final 1.0 is set after the loop.
            progress(0.35f + (i + 1).toFloat() / raw.tasks.size.coerceAtLeast(1) * 0.6f)
        }

        progress(1.0f)
        return result
    }

    /**
     * 映射外部西文 shortcode → emoji。
     * null/blank → null；未映射的值原样透传。
     */
    private fun emojiIcon(code: String?): String? {
        // Null, empty or whitespace-only codes give no icon.
        if (code.isNullOrBlank()) return null
        // A known shortcode such as "home" becomes its emoji, and any other value, including an
        // emoji that is already stored, is passed through as is.
        return SHORTCODE_TO_EMOJI[code] ?: code
    }

    // ── 内部辅助方法 ──

    private suspend fun clearAllData(services: AppServices, result: ImportResult) {
        // Each failure adds a message and does not break the loops, so later deletions are still
        // attempted, and the caller checks errors afterwards.
        val failed: (Throwable) -> Unit = { e -> result.errors.add("清空旧数据失败：${e.message ?: "未知错误"}") }
        // 删除全部任务
        runCatching { services.activeTasks() }.onFailure(failed).getOrNull()
            ?.forEach { runCatching { services.deleteTask(it.id) }.onFailure(failed) }
        // 删除全部清单
        runCatching { services.taskLists() }.onFailure(failed).getOrNull()
            ?.forEach { runCatching { services.deleteTaskList(it.id) }.onFailure(failed) }
        // 删除全部标签
        runCatching { services.tags() }.onFailure(failed).getOrNull()
            ?.forEach { runCatching { services.deleteTag(it.id) }.onFailure(failed) }
    }
}
