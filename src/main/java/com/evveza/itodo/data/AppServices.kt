/*
 * Routes every task, list, tag, habit, course, semester and statistics call either to the local
 * repository or to the remote API, checking usesLocalData at the start of each call so a mode
 * switch takes effect on the next request. Remote calls run inside runCatching, and any failure is
 * rethrown as an ApiError from the translate extension, so callers see one error type from both
 * paths. Login, register and me exist only remotely and throw the local-mode-unsupported error
 * when local data is in use. Remote deletes check the HTTP response themselves and turn a
 * non-success status into an HttpException before translation.
 */
package com.evveza.itodo.data

import com.evveza.itodo.data.local.LocalRepository
import com.evveza.itodo.data.model.CatchUpRequest
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.CourseInput
import com.evveza.itodo.data.model.CourseRequest
import com.evveza.itodo.data.model.CreateListBody
import com.evveza.itodo.data.model.CreateTagRequest
import com.evveza.itodo.data.model.CreateTaskRequest
import com.evveza.itodo.data.model.Credentials
import com.evveza.itodo.data.model.EmptyBody
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitDetail
import com.evveza.itodo.data.model.HabitInput
import com.evveza.itodo.data.model.HabitRequest
import com.evveza.itodo.data.model.ListFields
import com.evveza.itodo.data.model.Registration
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.SemesterInput
import com.evveza.itodo.data.model.SemesterRequest
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.TagInput
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.data.model.TaskStatistics
import com.evveza.itodo.data.model.User
import com.evveza.itodo.data.remote.ApiError
import com.evveza.itodo.data.remote.ItodoApi
import retrofit2.HttpException

/**
 * 仓库 / 缓存层共用的轻量小工具：
 * 错误映射复用 [ItodoApi.translate]，「本地模式不支持」提示集中于此。
 */
internal fun Throwable.translate(): ApiError = ItodoApi.translate(this)

/** 「本地模式不支持」统一提示 */
internal fun localModeUnsupported(feature: String): ApiError =
    ApiError.server("本地模式不支持「$feature」，该功能需要连接服务器。")

/** 云端（[ItodoApi]）与本地（[LocalRepository]）数据的统一入口，由 usesLocalData 决定使用哪一方；登录、注册与用户信息仅云端支持。 */
class AppServices(
    private val apiProvider: () -> ItodoApi,
    private val local: LocalRepository,
    private val usesLocalData: () -> Boolean,
) {
    // Invokes the provider on every call instead of keeping its result, so each request uses
    // whatever ItodoApi instance the provider returns at that moment.
    private fun api(): ItodoApi = apiProvider()

    suspend fun login(email: String, password: String): String? {
        if (usesLocalData()) throw localModeUnsupported("")
        // Reads the token key from the response and trims double quotes from both ends of its
        // string form, so a value that prints as a quoted string comes back bare; a missing key
        // yields null.
        return runCatching { api().login(Credentials(email, password))["token"]?.toString()?.trim('"') }
            .getOrElse { throw it.translate() }
    }

    suspend fun register(email: String, password: String): String? {
        if (usesLocalData()) throw localModeUnsupported("")
        // The same password is passed for both password arguments of Registration; the token is
        // extracted the same way as in login.
        return runCatching { api().register(Registration(email, password, password))["token"]?.toString()?.trim('"') }
            .getOrElse { throw it.translate() }
    }

    suspend fun me(): User {
        if (usesLocalData()) throw localModeUnsupported("获取用户信息")
        // Only the user field of the response is returned; failures are translated like every
        // other remote call.
        return runCatching { api().me().user }.getOrElse { throw it.translate() }
    }

    // ── 任务 ────────────────────────────────────────────────────

    suspend fun tasks(scope: TaskScope, listId: String? = null, tagId: String? = null): List<Task> {
        if (usesLocalData()) {
            // In local mode a list or tag filter takes precedence and leaves status null;
            // otherwise only INBOX and COMPLETED map to a status string, and every other scope
            // also lists with a null status.
            val status = when {
                listId != null || tagId != null -> null
                scope == TaskScope.INBOX -> "inbox"
                scope == TaskScope.COMPLETED -> "completed"
                else -> null
            }
            return local.listTasks(status, listId, tagId)
        }
        return runCatching {
            // 按日期划分的视图向服务端请求 active 任务
            val status = if (scope != TaskScope.TODAY && scope != TaskScope.TOMORROW && scope != TaskScope.NEXT7DAYS) {
                scope.raw
            } else {
                "active"
            }
            // A list id overrides the status with custom_list: scope TODAY with no list sends
            // active, while scope INBOX with listId set sends custom_list together with that id.
            api().tasks(
                if (listId != null) "custom_list" else status, listId, tagId,
            )
        }.getOrElse { throw it.translate() }
    }

    suspend fun activeTasks(): List<Task> {
        // With no arguments both sides fall back to their own default listing.
        if (usesLocalData()) return local.listTasks()
        return runCatching { api().tasks() }.getOrElse { throw it.translate() }
    }

    suspend fun toggle(task: Task): Task {
        if (usesLocalData()) return local.toggleTask(task.id)
        // The remote toggle response wraps the task, so its task field is unwrapped here; the
        // local side returns the task directly.
        return runCatching { api().toggleTask(task.id, EmptyBody()).task }.getOrElse { throw it.translate() }
    }

    suspend fun createTask(input: TaskInput): Task {
        if (usesLocalData()) {
            // Fields are passed positionally, so their order must match the parameters of
            // LocalRepository.createTask; a null isCompleted is stored as false.
            return local.createTask(
                input.title,
                input.description,
                input.listId,
                input.dueDate,
                input.priority,
                input.tagIds,
                input.reminderType,
                input.repeat,
                input.repeatWeekdays,
                input.isCompleted ?: false,
                input.repeatEndDate,
            )
        }
        // The remote side sends the whole TaskInput wrapped in CreateTaskRequest, leaving the
        // field mapping to that request type.
        return runCatching { api().createTask(CreateTaskRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun updateTask(taskId: String, input: TaskInput): Task {
        if (usesLocalData()) {
            // Named arguments from listId onward keep this mapping independent of the later
            // parameter order in LocalRepository.updateTask.
            return local.updateTask(
                taskId,
                input.title,
                input.description,
                listId = input.listId,
                dueDate = input.dueDate,
                priority = input.priority,
                tagIds = input.tagIds,
                reminderType = input.reminderType,
                repeat = input.repeat,
                repeatWeekdays = input.repeatWeekdays,
                repeatEndDate = input.repeatEndDate,
            )
        }
        // Updates reuse CreateTaskRequest as the body, addressed by taskId.
        return runCatching { api().updateTask(taskId, CreateTaskRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun deleteTask(taskId: String) {
        if (usesLocalData()) { local.deleteTask(taskId); return }
        // The call yields a raw Retrofit Response, which does not throw on an error status, so a
        // non-success code is turned into an HttpException here; without this a failed delete
        // would return normally.
        runCatching { api().deleteTask(taskId).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    // ── 清单 / 标签 ────────────────────────────────────────────

    suspend fun taskLists(): List<TaskList> {
        if (usesLocalData()) return local.listTaskLists()
        return runCatching { api().taskLists() }.getOrElse { throw it.translate() }
    }

    suspend fun createTaskList(name: String, icon: String? = null, color: Long? = null): TaskList {
        if (usesLocalData()) return local.createTaskList(name, icon, color)
        return runCatching {
            // Name, icon and color are nested as ListFields inside CreateListBody; icon and color
            // may be null.
            api().createTaskList(CreateListBody(ListFields(name, icon, color)))
        }.getOrElse { throw it.translate() }
    }

    suspend fun deleteTaskList(id: String) {
        if (usesLocalData()) { local.deleteTaskList(id); return }
        // Same explicit success check as deleteTask.
        runCatching { api().deleteTaskList(id).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    suspend fun tags(): List<Tag> {
        // Both sides receive the same flag, as a Boolean locally and as the string true remotely.
        if (usesLocalData()) return local.listTags(true)
        return runCatching { api().tags("true") }.getOrElse { throw it.translate() }
    }

    suspend fun createTag(name: String, color: Long? = null): Tag {
        if (usesLocalData()) return local.createTag(name, color)
        // The tag is nested as TagInput inside CreateTagRequest; color may be null.
        return runCatching { api().createTag(CreateTagRequest(TagInput(name, color))) }
            .getOrElse { throw it.translate() }
    }

    suspend fun deleteTag(id: String) {
        if (usesLocalData()) { local.deleteTag(id); return }
        runCatching { api().deleteTag(id).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    // ── 习惯 ──────────────────────────────────────────────────

    suspend fun habits(): List<Habit> {
        if (usesLocalData()) return local.listHabits()
        return runCatching { api().habits() }.getOrElse { throw it.translate() }
    }

    suspend fun habitDetail(id: String): HabitDetail {
        // The local getHabit returns a HabitDetail, so both modes give the same type.
        if (usesLocalData()) return local.getHabit(id)
        return runCatching { api().habitDetail(id) }.getOrElse { throw it.translate() }
    }

    suspend fun createHabit(input: HabitInput): Habit {
        if (usesLocalData()) return local.createHabit(input)
        return runCatching { api().createHabit(HabitRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun updateHabit(id: String, input: HabitInput): Habit {
        if (usesLocalData()) return local.updateHabit(id, input)
        return runCatching { api().updateHabit(id, HabitRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun deleteHabit(id: String) {
        if (usesLocalData()) { local.deleteHabit(id); return }
        runCatching { api().deleteHabit(id).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    suspend fun toggleHabit(id: String): Habit {
        if (usesLocalData()) return local.toggleHabit(id)
        // Toggling sends an empty body, and the remote response is returned as the habit itself.
        return runCatching { api().toggleHabit(id, EmptyBody()) }.getOrElse { throw it.translate() }
    }

    suspend fun catchUpHabit(id: String, date: String): Habit {
        if (usesLocalData()) return local.catchUpHabit(id, date)
        // The date string is passed unchanged to both sides, wrapped in CatchUpRequest for the
        // remote call.
        return runCatching { api().catchUpHabit(id, CatchUpRequest(date)) }.getOrElse { throw it.translate() }
    }

    // ── 课程 / 学期 ────────────────────────────────────────────

    suspend fun courses(): List<Course> {
        if (usesLocalData()) return local.listCourses(null)
        return runCatching { api().courses() }.getOrElse { throw it.translate() }
    }

    suspend fun semesters(): List<Semester> {
        if (usesLocalData()) return local.listSemesters()
        return runCatching { api().semesters() }.getOrElse { throw it.translate() }
    }

    suspend fun createCourse(input: CourseInput): Course {
        if (usesLocalData()) {
            // Course fields are passed positionally in the same order as in updateCourse minus the
            // id, so both calls must follow LocalRepository's parameter order.
            return local.createCourse(
                input.name,
                input.dayOfWeek,
                input.startTime,
                input.endTime,
                input.location,
                input.teacher,
                input.color,
                input.semesterId,
            )
        }
        return runCatching { api().createCourse(CourseRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun updateCourse(courseId: String, input: CourseInput): Course {
        if (usesLocalData()) {
            return local.updateCourse(
                courseId,
                input.name,
                input.dayOfWeek,
                input.startTime,
                input.endTime,
                input.location,
                input.teacher,
                input.color,
                input.semesterId,
            )
        }
        return runCatching { api().updateCourse(courseId, CourseRequest(input)) }.getOrElse { throw it.translate() }
    }

    suspend fun deleteCourse(id: String) {
        if (usesLocalData()) { local.deleteCourse(id); return }
        // Same explicit success check as the other remote deletes.
        runCatching { api().deleteCourse(id).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    suspend fun createSemester(name: String, startDate: String, endDate: String): Semester {
        if (usesLocalData()) return local.createSemester(name, startDate, endDate)
        return runCatching {
            // Dates stay plain strings; SemesterInput is nested in SemesterRequest for the remote
            // call.
            api().createSemester(SemesterRequest(SemesterInput(name, startDate, endDate)))
        }.getOrElse { throw it.translate() }
    }

    suspend fun deleteSemester(id: String) {
        if (usesLocalData()) { local.deleteSemester(id); return }
        // Same explicit success check as deleteTask.
        runCatching { api().deleteSemester(id).let { if (!it.isSuccessful) throw HttpException(it) } }.getOrElse { throw it.translate() }
    }

    // ── 本地 / 云端均支持的统计 ─────────────────────────────────

    suspend fun statistics(): TaskStatistics {
        // Statistics work in both modes, served by the local repository or fetched from the
        // server.
        if (usesLocalData()) return local.statistics()
        return runCatching { api().statistics() }.getOrElse { throw it.translate() }
    }

}
