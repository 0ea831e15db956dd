/*
 * Checks how task reminders become AlarmManager alarms and notifications, using Robolectric
 * shadows. The first path loads tasks through TaskStore in local mode, where scheduling happens in
 * the background; those tests poll with waitFor. The second path calls
 * TaskNotificationScheduler.scheduleTaskReminders directly with a task list and an enabled flag;
 * those tests assert right after the call. The tests cover offsets per ReminderType, skipped
 * tasks, the next occurrence of a repeating task, the notification posted when an alarm fires, and
 * cancellation when a task is completed, deleted or left out, or when the flag is off.
 */
package com.evveza.itodo.notif

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.prefs.dataStore
import com.evveza.itodo.ui.calendar.CalendarStore
import com.evveza.itodo.vm.TaskStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TaskRemindersTest {
    private val app = RuntimeEnvironment.getApplication() as ITodoApplication
    /**
     * These are getters, so each use fetches the shadow of the current system service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 偏好（DataStore）在同一 JVM 里跨测试存活：从默认设置开始
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * Builds an open, non-repeating task with reminder type 1 by default, due at the given time.
     */
    private fun task(id: String, due: Long, reminder: Int = 1, repeat: Int = 0, completed: Boolean = false) =
        Task(id = id, title = "任务$id", dueDate = DateUtil.isoString(due), reminderType = reminder,
            repeat = repeat, isCompleted = completed)

    /**
     * Returns trigger times in ascending order, so the comparison does not depend on the order
     * alarms were scheduled.
     */
    private fun alarmTimes() = alarms.scheduledAlarms.map { it.triggerAtMs }.sorted()

    /**
     * Polls up to 400 × 25 ms, which is 10 seconds. It returns silently on timeout, so the
     * following assert is what reports the failure.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) { if (what()) return; Thread.sleep(25) }
    }

    /** 本地模式下建一个带提醒的任务，任务列表加载后有一个闹钟，时间为到期前 5 分钟。 */
    @Test
    fun taskListLoadSchedulesReminder() {
        // Rounds down to a whole minute. For example, 10_123_456_789 / 60_000 = 168_724, and ×
        // 60_000 gives 10_123_440_000.
        val due = (System.currentTimeMillis() + 3 * hour) / 60_000 * 60_000
        runBlocking {
            app.container.setLocalMode(true)
            app.container.services.createTask(TaskInput(title = "交报告", dueDate = DateUtil.isoString(due), reminderType = 2))
        }
        // load schedules in the background, so the test waits for an alarm to appear.
        TaskStore(app.container).load()
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        // With reminder type 2, the single alarm is set 5 minutes before the due time.
        assertEquals(listOf(due - 5 * 60_000L), alarmTimes())
    }

    /** 每种提醒方式按各自偏移排闹钟；不提醒、已过期、已完成的任务没有闹钟。 */
    @Test
    fun reminderTypesPastAndCompleted() {
        // The due time is rounded to a whole second, so adding offsets given in seconds lands
        // exactly on the scheduled times.
        val due = (System.currentTimeMillis() + 48 * hour) / 1000 * 1000
        // One task per ReminderType, with ids built from each raw value.
        val typed = ReminderType.entries.map { task("t${it.raw}", due, reminder = it.raw) }
        val past = task("past", System.currentTimeMillis() - hour)
        val done = task("done", due, completed = true)
        TaskNotificationScheduler.scheduleTaskReminders(app, typed + past + done, true)
        // Each type with an offset contributes due plus that offset. Types without an offset, the
        // task already past due and the completed task contribute nothing.
        val expected = ReminderType.entries.mapNotNull { t -> t.offsetSeconds?.let { due + it * 1000 } }.sorted()
        assertEquals(expected, alarmTimes())
    }

    /** 每天重复、首次到期在三天前 9:00 的任务：闹钟在下一个 9:00。 */
    @Test
    fun repeatingTaskAlarmsAtNextOccurrence() {
        // Builds 09:00 today by setting the hour on the start of today.
        val nineAm = Calendar.getInstance().apply {
            timeInMillis = DateUtil.startOfToday()
            set(Calendar.HOUR_OF_DAY, 9)
        }
        // Clones so that nineAm is not moved. The first due time is 09:00 three days ago.
        val first = (nineAm.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -3) }.timeInMillis
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(task("daily", first, repeat = 1)), true)
        // The next occurrence is 09:00 today if that is still ahead, otherwise tomorrow. A run at
        // 14:00 expects tomorrow's 09:00; a run at 08:00 expects today's.
        if (nineAm.timeInMillis <= System.currentTimeMillis()) nineAm.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(listOf(nineAm.timeInMillis), alarmTimes())
    }

    /** 闹钟触发 → 接收器在应用的渠道里发出带任务标题的通知。 */
    @Test
    fun firedAlarmPostsNotification() {
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(task("a", System.currentTimeMillis() + hour)), true)
        // The only alarm scheduled is fired. Idling the main looper then runs the receiver.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val n = notifications.allNotifications.single()
        assertEquals(TaskNotificationScheduler.CHANNEL_ID, n.channelId)
        // The notification text carries the task title.
        assertEquals("任务a", n.extras.getString(Notification.EXTRA_TEXT))
    }

    /** 关闭任务通知、删除或完成任务后，闹钟被取消。 */
    @Test
    fun alarmsCancelledWhenOffDeletedOrCompleted() {
        // 任务页上完成、删除，日历里勾选完成：不等下一次加载
        val due = System.currentTimeMillis() + hour
        // One store is shared, so its toggle and delete reschedule from the same loaded tasks.
        val store = TaskStore(app.container)
        val (done, gone, ticked) = runBlocking {
            app.container.setLocalMode(true)
            listOf("完成", "删除", "日历").map { app.container.services.createTask(TaskInput(it, dueDate = DateUtil.isoString(due), reminderType = 1)) }
        }
        store.load()
        waitFor { alarms.scheduledAlarms.size == 3 }
        // Completing a task through the store cancels its alarm without waiting for another load.
        store.toggle(done)
        waitFor { alarms.scheduledAlarms.size == 2 }
        assertEquals(2, alarms.scheduledAlarms.size)
        store.delete(gone.id)
        waitFor { alarms.scheduledAlarms.size == 1 }
        assertEquals(1, alarms.scheduledAlarms.size)
        // A toggle from CalendarStore cancels the last remaining alarm as well.
        CalendarStore(app.container).toggle(ticked)
        waitFor { alarms.scheduledAlarms.isEmpty() }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val a = task("a", due)
        val b = task("b", due)
        // Direct scheduler calls take effect immediately, so no waiting is needed.
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(a, b), true)
        assertEquals(2, alarms.scheduledAlarms.size)
        // a 被删除、b 被完成
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(b.copy(isCompleted = true)), true)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(a), true)
        // With the flag false, even a task that should remind is left without an alarm.
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(a), false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
