/*
 * Drives the app's remote data path end to end against the Node server that the ItodoServer class
 * rule starts once for the whole class. Each test except the first gets its AppServices from
 * loggedIn, which points the application's container at that server, leaves local mode and
 * registers a fresh user whose e-mail embeds System.nanoTime, so tests never see each other's
 * tasks, lists or habits. failure runs a call that must throw and yields the ApiError message,
 * which tests compare with the server's Chinese error texts. restart builds a second container and
 * session over stored state to imitate relaunching the app, and settle joins the coroutines they
 * launched in appScope before state is read.
 */
package com.evveza.itodo.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.AppContainer
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.AppServices
import com.evveza.itodo.data.model.CourseInput
import com.evveza.itodo.data.model.HabitInput
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.data.remote.ApiError
import com.evveza.itodo.session.AppSession
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Server mode: the app's own remote path (AppServices → ItodoApi) against stubs/server/itodo-server.js,
 * set as the server address through the app's server config.
 */
@RunWith(RobolectricTestRunner::class)
class ServerModeTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ItodoServer()
    }

    /**
     * A getter rather than a stored value, so each access reads the Application that Robolectric
     * set up for the test now running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The app's container, pointed at the server by 服务器配置 and logged in as a new user. */
    private suspend fun loggedIn(): AppServices {
        val container = (app as ITodoApplication).container
        // saveServerConfig returns the API base URL it settled on; here that is the typed address
        // with /api appended.
        assertEquals("${server.address}/api", container.saveServerConfig(server.address, null, null, "intranet"))
        // Switched off before services is used, so that register below goes through the remote
        // path.
        container.setLocalMode(false)
        // The nanoTime suffix keeps every call's e-mail new, so repeated loggedIn calls never trip
        // the duplicate-address error that registerLoginRestartMeLogout expects.
        val token = container.services.register("u${System.nanoTime()}@itodo.test", "secret")
        // register returns a token; setToken is what makes the later services calls authenticated.
        container.setToken(token)
        return container.services
    }

    /**
     * Returns the thrown message. If block finishes without throwing, it is null, and the
     * assertTrue fails because null is not an ApiError, so an unexpected success fails here rather
     * than at the caller's assertEquals.
     */
    private suspend fun failure(block: suspend () -> Unit): String? =
        runCatching { block() }.exceptionOrNull().also { assertTrue("expected an ApiError, got $it", it is ApiError) }?.message

    /** The given day's 09:00 or, with late, 23:59. */
    private fun day(offset: Int, late: Boolean = false) =
        DateUtil.isoString(DateUtil.addDays(System.currentTimeMillis(), offset) + if (late) 86_340_000L else 32_400_000L)

    /** Waits for what AppSession launched in the background (persisting, fetching the user). */
    private suspend fun AppContainer.settle() = appScope.coroutineContext.job.children.toList().joinAll()

    /** An app restart: a new container and session, restored from storage. */
    private suspend fun restart() = AppContainer(app).let { it to AppSession(it).apply { restore() } }

    /**
     * Account lifecycle: duplicate registration and a wrong password come back as ApiError
     * messages, a signed-in token survives a restart, and after signOut a restart is
     * unauthenticated while me() on the old container fails as unauthorized.
     */
    @Test fun registerLoginRestartMeLogout() = runBlocking {
        val container = (app as ITodoApplication).container
        // Unlike loggedIn, the address is given without a scheme, and the returned URL is not
        // checked.
        container.saveServerConfig("127.0.0.1:${server.port}", null, null, "intranet")
        container.setLocalMode(false)
        val email = "me${System.nanoTime()}@itodo.test"
        assertFalse(container.services.register(email, "secret").isNullOrBlank())
        assertEquals("该邮箱已注册", failure { container.services.register(email, "secret") })
        assertEquals("邮箱或密码错误", failure { container.services.login(email, "wrong") })
        // The session is signed in with the token from a fresh login, not the one register
        // returned above.
        AppSession(container).signIn(container.services.login(email, "secret"))

        // A new container and session, restored from storage, must already see the token written
        // by signIn.
        val (restarted, session) = restart()
        assertTrue(session.isAuthenticated)
        // currentUser is filled by a background fetch, so settle has to finish before the e-mail
        // is read, or the check would race it.
        restarted.settle()
        assertEquals(email, session.currentUser?.email)

        session.signOut() // 退出登录
        // Lets the persisted sign-out reach storage before the next restart reads it.
        restarted.settle()
        assertFalse(restart().second.isAuthenticated)
        // The cast fails the test if me() throws anything other than an ApiError, or nothing at
        // all.
        assertTrue((runCatching { restarted.services.me() }.exceptionOrNull() as ApiError).unauthorized)
    }

    /**
     * Server validation and lookup errors reach the caller as ApiError messages. The last step
     * swaps in a token the server never issued and expects the session-expired text.
     */
    @Test fun staleTokenAndServerErrorsReachTheCaller() = runBlocking {
        val services = loggedIn()
        // A title made of a single space is rejected the same way an empty one is.
        assertEquals("标题不能为空", failure { services.createTask(TaskInput(" ")) })
        assertEquals("任务不存在", failure { services.deleteTask("no-such-task") })
        assertEquals("清单不存在", failure { services.deleteTaskList("no-such-list") })
        (app as ITodoApplication).container.setToken("stale-token")
        assertEquals("登录已失效，请重新登录", failure { services.taskLists() })
    }

    /**
     * Builds four tasks, three with due dates taken from day, then checks how TaskScope and the
     * list and tag filters split them before toggling, updating and deleting.
     */
    @Test fun tasksViewsToggleUpdateDelete() = runBlocking {
        val services = loggedIn()
        val list = services.createTaskList("工作", "💼", 0xFF3366FF)
        val tag = services.createTag("重要", null)
        val inList = services.createTask(TaskInput("写周报", listId = list.id, tagIds = listOf(tag.id), priority = 3))
        assertEquals("工作", inList.listName)
        // Due at 23:59 today, so for the rest of the day it stays in TODAY and out of OVERDUE.
        val today = services.createTask(TaskInput("今天交", dueDate = day(0, late = true)))
        // Two days back at 09:00, which makes it the only overdue task.
        val late = services.createTask(TaskInput("早该做", dueDate = day(-2)))
        val daily = services.createTask(TaskInput("跑步", dueDate = day(0, late = true), repeat = 1))

        // INBOX without filters returns exactly the three tasks that have no list; inList is left
        // out. Both sides are sorted because the order is not part of the check.
        assertEquals(listOf(today.id, late.id, daily.id).sorted(), services.tasks(TaskScope.INBOX).map { it.id }.sorted())
        // Given listId or tagId, the same INBOX scope narrows to that list's or tag's task
        // instead.
        assertEquals(listOf(inList.id), services.tasks(TaskScope.INBOX, listId = list.id).map { it.id })
        assertEquals(listOf(inList.id), services.tasks(TaskScope.INBOX, tagId = tag.id).map { it.id })
        // today and daily are due at 23:59 and are not yet late, so only late counts.
        assertEquals(listOf(late.id), services.tasks(TaskScope.OVERDUE).map { it.id })
        // Checked by membership, since daily is due today as well.
        assertTrue(today.id in services.tasks(TaskScope.TODAY).map { it.id })

        // A repeating task rolls over to its next day and stays open; a plain one is completed
        val rolled = services.toggle(daily)
        // Compares day keys only, so the time of day on the rolled due date does not matter.
        assertEquals(DateUtil.dateKey(DateUtil.addDays(System.currentTimeMillis(), 1)), DateUtil.dateKeyOf(rolled.dueDate))
        // The roll-over is counted in completedCount while isCompleted stays false.
        assertEquals(false to 1, rolled.isCompleted to rolled.completedCount)
        services.toggle(late)
        assertEquals(listOf(late.id), services.tasks(TaskScope.COMPLETED).map { it.id })
        // A second toggle reopens the task, even though the late object passed in still holds its
        // state from before the first toggle.
        assertEquals(false, services.toggle(late).isCompleted)

        // PUT sends the whole input: the due date is cleared, the tag dropped
        val updated = services.updateTask(inList.id, TaskInput("写月报", listId = list.id, priority = 1))
        // The three fields go into one list so that a single assertion reports all of them.
        assertEquals(listOf("写月报", null, true), listOf(updated.title, updated.dueDate, updated.tags.isNullOrEmpty()))
        services.deleteTask(today.id)
        // What is left active: inList after its update, late after being reopened, and daily after
        // its roll-over; only the deleted task is gone.
        assertEquals(listOf(inList.id, late.id, daily.id).sorted(), services.activeTasks().map { it.id }.sorted())
    }

    /**
     * Counts come from the server: tasksCount covers both tasks in the list, while taskCount
     * covers only the tagged one. Deleting the list also removes its tasks from activeTasks.
     */
    @Test fun listsAndTagsWithCounts() = runBlocking {
        val services = loggedIn()
        val home = services.createTaskList("家务", null, null)
        val tag = services.createTag("周末", 0xFF00AA00)
        // Tag names cannot repeat for a user, whatever the colour.
        assertEquals("标签已存在", failure { services.createTag("周末", null) })
        services.createTask(TaskInput("拖地", listId = home.id, tagIds = listOf(tag.id)))
        services.createTask(TaskInput("洗碗", listId = home.id))
        // single() also proves the new user starts with no other list.
        assertEquals(2, services.taskLists().single().tasksCount)
        assertEquals(1, services.tags().single().taskCount)

        services.deleteTag(tag.id)
        assertTrue(services.tags().isEmpty())
        services.deleteTaskList(home.id)
        assertTrue(services.taskLists().isEmpty())
        assertTrue(services.activeTasks().isEmpty())
    }

    /**
     * Habit check-ins: a toggle marks today, catch-up adds yesterday, a future day is refused, and
     * untoggling today leaves only yesterday in the logs.
     */
    @Test fun habitsToggleCatchUpDetail() = runBlocking {
        val services = loggedIn()
        val habit = services.createHabit(HabitInput("读书", "daily", 7, "build"))
        assertEquals(false, habit.doneToday)
        val done = services.toggleHabit(habit.id)
        assertEquals(true to 1, done.doneToday to done.streak)
        val yesterday = DateUtil.dateKey(DateUtil.addDays(System.currentTimeMillis(), -1))
        val caught = services.catchUpHabit(habit.id, yesterday)
        // Today and yesterday together give a streak of 2.
        assertEquals(listOf(2, 2), listOf(caught.streak, caught.thisWeekCount))
        // monthlyData is keyed by the same dateKey strings that catchUpHabit takes.
        assertEquals(true, caught.monthlyData?.get(yesterday))
        val tomorrow = DateUtil.dateKey(DateUtil.addDays(System.currentTimeMillis(), 1))
        assertEquals("不能为未来日期打卡", failure { services.catchUpHabit(habit.id, tomorrow) })
        // Toggling again undoes today's check-in.
        assertEquals(false, services.toggleHabit(habit.id).doneToday)

        val detail = services.habitDetail(habit.id)
        assertEquals(listOf(yesterday), detail.logs.map { it.date })
        // With today undone, the streak falls back to 1, counted from yesterday alone.
        assertEquals(1, detail.habit.streak)
        // updateHabit sends the whole HabitInput, and the response carries the new name.
        assertEquals("晨读", services.updateHabit(habit.id, HabitInput("晨读", "weekly", 3, "build")).name)
        services.deleteHabit(habit.id)
        assertTrue(services.habits().isEmpty())
    }

    /**
     * The listed semesters and courses must equal, by equals, what create and update returned.
     */
    @Test fun semestersAndCourses() = runBlocking {
        val services = loggedIn()
        val term = services.createSemester("2026 秋", "2026-09-01", "2027-01-20")
        assertEquals(listOf(term), services.semesters())
        val math = services.createCourse(CourseInput("高数", 1, "08:00", "09:40", "A101", "王老师", "#3366FF", term.id))
        // Same id as math, so courses() afterwards holds only the moved version.
        val moved = services.updateCourse(math.id, CourseInput("高数", 3, "10:00", "11:40", "B202", "王老师", "#3366FF", term.id))
        assertEquals(listOf(moved), services.courses())
        assertEquals(3 to "B202", moved.dayOfWeek to moved.location)
        services.deleteCourse(math.id)
        services.deleteSemester(term.id)
        assertTrue(services.courses().isEmpty() && services.semesters().isEmpty())
    }

    /**
     * Three tasks, one completed through toggle and one due yesterday, produce the figures
     * asserted below.
     */
    @Test fun statisticsFromTheTasks() = runBlocking {
        val services = loggedIn()
        val list = services.createTaskList("学习", null, null)
        val a = services.createTask(TaskInput("背单词", listId = list.id, priority = 2))
        services.createTask(TaskInput("做题", listId = list.id, priority = 2))
        services.createTask(TaskInput("复盘", dueDate = day(-1)))
        services.toggle(a)
        val stats = services.statistics()
        // Total 3, completed 1 (a), active 2, overdue 1 (复盘, due yesterday at 09:00),
        // completedToday 1 (a, toggled just now).
        assertEquals(listOf(3, 1, 2, 1, 1), listOf(stats.total, stats.completed, stats.active, stats.overdue, stats.completedToday))
        // One of three completed is 33.33…%, and only one decimal place comes back, hence an exact
        // 33.3 with a zero delta.
        assertEquals(33.3, stats.completionRate, 0.0)
        // Only unfinished tasks are counted, keyed by priority as a string: 复盘 under "0" and 做题
        // under "2". The completed 背单词, also priority 2, is left out.
        assertEquals(mapOf("0" to 1, "2" to 1), stats.byPriority)
        // Seven days ending with today, when all three tasks were created.
        assertEquals(7 to 3, stats.last7Days.size to stats.last7Days.last().createdCount)
        // byList covers only tasks that are in a list: 学习 holds two with one done, giving 50.0,
        // and 复盘 has no list.
        assertEquals(listOf(Triple(list.id, 2, 50.0)), stats.byList.map { Triple(it.id, it.total, it.completionRate) })
    }
}
