/*
 * Turns each task into one alarm that later fires TaskReminderReceiver, and exposes permission,
 * channel and test helpers around that. scheduleTaskReminders is the batch entry point. It cancels
 * alarms for task ids remembered from the previous run that are now absent, and stores the new id
 * set in shared preferences. It then passes each task's next fire time from nextFireAt to
 * schedule. Every alarm comes from pendingIntent with a request code derived from the task id, so
 * schedule, remove and the test path each address the same PendingIntent for a given id.
 */
package com.evveza.itodo.notif

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evveza.itodo.R
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.ui.calendar.occursOn
import java.util.Calendar

/** 任务可提醒 → 精确闹钟（每任务独立 PendingIntent，互不覆盖）。 */
object TaskNotificationScheduler {

    /**
     * TaskReminderReceiver posts on this same id, so ensureChannel must have run before the
     * channel's settings matter.
     */
    const val CHANNEL_ID = "itodo-task-reminders"
    private const val REQUEST_CODE_BASE = 47100
    private const val TEST_NOTIF_ID = 990001
    private const val TEST_TASK_ID = "test-notification"

    /** 建通知渠道。 */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recreating a channel with an existing id updates its name and description but keeps the
        // importance the user chose.
        val channel = NotificationChannel(CHANNEL_ID, "任务提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "按任务的到期时间与提醒方式推送通知"
        }
        nm.createNotificationChannel(channel)
    }

    /** 每任务稳定的 PendingIntent 请求码，保证调度/取消命中同一条（屏蔽符号位，避免 hashCode 负数）。 */
    private fun requestCode(taskId: String): Int =
        (taskId.hashCode() and 0x7FFFFFFF) % 1_000_000 + REQUEST_CODE_BASE

    /** Android 13+ 未授权通知时，精确闹钟即便触发也发不出，须提前守卫。 */
    private fun canNotify(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 there is no runtime notification permission, so posting is allowed by
            // default.
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    fun schedule(context: Context, taskId: String, title: String, fireAtMillis: Long?) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, taskId, title)
        // Cancelling first means a null or past time, or missing permission, leaves no stale alarm
        // for this task.
        am.cancel(pi)
        if (fireAtMillis == null || fireAtMillis <= System.currentTimeMillis()) return
        if (!canNotify(context)) return // 无通知权限：不排闹钟（触发也是哑的）
        try {
            // Without the exact-alarm grant on API 31+, it falls back to an inexact alarm that may
            // fire late. Both variants still run in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi)
            }
        } catch (_: SecurityException) {
            // 无闹钟权限：放弃本次排程
        }
    }

    fun remove(context: Context, taskId: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so the empty title still finds the one schedule
        // created. pi.cancel() also discards it from the system.
        val pi = pendingIntent(context, taskId, "")
        am.cancel(pi)
        pi.cancel()
    }

    /** 取消本应用全部已展示的通知。 */
    fun removeAll(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This also clears test notifications and reminders from every task.
        nm.cancelAll()
    }

    /** 当前通知权限是否已授予；Android 13 之前恒真。 */
    fun notificationsEnabled(context: Context): Boolean = canNotify(context)

    /** 当前精确闹钟权限是否已授予（API 31+）；低版本恒真。 */
    fun canExactAlarm(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!am.canScheduleExactAlarms()) return false
        }
        return true
    }

    /** 通知渠道是否启用（重要性不为 NONE）；渠道不存在视为可用。 */
    fun channelEnabled(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing channel is created on first use, so it cannot yet be disabled.
        val ch = nm.getNotificationChannel(CHANNEL_ID) ?: return true
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** 立即弹一条测试通知，验证通知渠道。返回是否已尝试发送。 */
    fun sendTestNotification(context: Context): Boolean {
        if (!canNotify(context)) return false
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_task)
            .setContentTitle("提醒测试 ✓")
            .setContentText("通知通道正常，任务提醒可以正常送达")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed id makes repeated tests replace one another instead of stacking.
        NotificationManagerCompat.from(context).notify(TEST_NOTIF_ID, notification)
        return true
    }

    /** 排一个延迟测试通知（默认 10 秒后），用于验证闹钟+通知全链路。返回预计触发时间。 */
    fun scheduleTest(context: Context, delayMillis: Long = 10_000L): Long? {
        val fireAt = System.currentTimeMillis() + delayMillis
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, TEST_TASK_ID, "这是一条 10 秒延迟的提醒测试通知", isTest = true)
        // The previous test alarm is cancelled even when the permission check below then returns
        // null.
        am.cancel(pi)
        if (!canNotify(context)) return null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
            }
            // The same time is returned when the inexact branch was taken, though delivery may
            // come later.
            return fireAt
        } catch (_: SecurityException) {
            return null
        }
    }

    /** 批量刷新本地任务提醒。 */
    fun scheduleTaskReminders(context: Context, tasks: List<Task>, enabled: Boolean) {
        // 上次排过、这次不在列表里（已删除/已完成）或已关闭任务通知的任务：取消其闹钟
        val ids = if (enabled) tasks.map { it.id }.toSet() else emptySet()
        val known = context.getSharedPreferences("itodo_task_reminders", Context.MODE_PRIVATE)
        // Example: stored {a, b} and tasks {b, c} means only a is removed here. b and c are
        // cancelled and re-set inside schedule.
        known.getStringSet("task_ids", null).orEmpty().filter { it !in ids }.forEach { remove(context, it) }
        // When disabled, an empty set is stored, so the next enabled run has nothing stale to
        // remove.
        known.edit().putStringSet("task_ids", ids).apply()
        if (!enabled) return
        val now = System.currentTimeMillis()
        // Every task goes through schedule even when nextFireAt gives null, which clears any old
        // alarm for it.
        for (t in tasks) schedule(context, t.id, t.title, nextFireAt(t, now))
    }

    /**
     * 非重复 → 到期+偏移；重复 → 90 天内下一个命中天的占位时刻+偏移。
     */
    private fun nextFireAt(task: Task, now: Long): Long? {
        if (task.isCompleted) return null
        val dueMs = task.dueMillis ?: return null
        // A task without a due time, or whose reminder type has no offset, gets no alarm.
        val offset = ReminderType.from(task.reminderType).offsetSeconds ?: return null
        if (task.repeat == 0) {
            // Example: an offset of 300 seconds adds 300000 ms to the due time. A result at or
            // before now yields null.
            val fire = dueMs + offset * 1000L
            return if (fire > now) fire else null
        }
        // 重复整任务：占位时刻对齐到下一个命中天
        val placeCal = Calendar.getInstance().apply { timeInMillis = dueMs }
        // Only hour and minute of the due time are kept. Seconds are zeroed below.
        val placeH = placeCal.get(Calendar.HOUR_OF_DAY)
        val placeM = placeCal.get(Calendar.MINUTE)
        val startDay = DateUtil.startOfDay(now)
        // Day 0 is today. Example: slot 08:15, now 10:00, daily task: today's 08:15 is past, so
        // tomorrow's 08:15 plus the offset is returned.
        repeat(90) { i ->
            val day = DateUtil.addDays(startDay, i)
            if (occursOn(task, day)) {
                val fire = Calendar.getInstance().apply {
                    timeInMillis = day
                    set(Calendar.HOUR_OF_DAY, placeH)
                    set(Calendar.MINUTE, placeM)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis + offset * 1000L
                if (fire > now) return fire
            }
        }
        // No matching future day within 90 days means no alarm.
        return null
    }

    private fun pendingIntent(context: Context, taskId: String, title: String, isTest: Boolean = false): PendingIntent {
        val intent = Intent(context, TaskReminderReceiver::class.java).apply {
            // Action and component, together with the request code, identify the PendingIntent.
            // The extras do not.
            action = "com.evveza.itodo.TASK_REMINDER"
            putExtra("task_id", taskId)
            putExtra("task_title", title)
            putExtra("is_test", isTest)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode(taskId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
