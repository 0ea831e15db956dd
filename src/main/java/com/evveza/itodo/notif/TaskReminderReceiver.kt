/*
 * Receives the broadcast sent by the scheduler's alarms. It turns the id and title extras into one
 * high-priority notification on the scheduler's channel. The test flag changes only the heading.
 */
package com.evveza.itodo.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evveza.itodo.R

/**
 * 任务提醒：闹钟触发时发出一条高优先级通知。
 */
class TaskReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a task id, nothing is posted.
        val taskId = intent.getStringExtra("task_id") ?: return
        val title = intent.getStringExtra("task_title") ?: "任务提醒"
        val isTest = intent.getBooleanExtra("is_test", false)

        // Creating the channel here lets the notification show even if nothing else created the
        // channel in this process.
        TaskNotificationScheduler.ensureChannel(context)
        val notification = NotificationCompat.Builder(context, TaskNotificationScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_task)
            .setContentTitle(if (isTest) "提醒测试 ✓（闹钟链路正常）" else "任务提醒")
            .setContentText(title)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Using the id's hash means a later reminder for the same task replaces the earlier
        // notification.
        NotificationManagerCompat.from(context).notify(taskId.hashCode(), notification)
    }
}
