/*
 * Renders two notification toggle rows, each with a caption below it, and then the reminder
 * diagnostics rows. The switch positions come from the State values passed in, not from local
 * state, so a switch only moves once whatever backs those states changes. Turning a toggle on
 * while the system reports notifications as disabled launches the matching POST_NOTIFICATIONS
 * permission request instead of saving the setting. Setting writes run as coroutines on the
 * provided scope.
 */
package com.evveza.itodo.ui.settings

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.notif.TaskNotificationScheduler
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.theme.Neon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenNotificationRows(
    private val container: AppContainer,
    private val context: Context,
    private val scope: CoroutineScope,
    private val focusPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val focusNotificationsEnabled: State<Boolean>,
    private val taskPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val taskNotificationsEnabled: State<Boolean>
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("专注完成提醒", modifier = Modifier.weight(1f), fontSize = 15.sp)
            // remember, keyed on these four values, keeps the same lambda across recompositions,
            // so Switch gets the same callback each time. A change in any key builds a new lambda.
            val onFocusChange: (Boolean) -> Unit = remember(context, scope, container, focusPermLauncher) {
                { checked: Boolean ->
                    if (checked && !TaskNotificationScheduler.notificationsEnabled(context)) {
                        focusPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Because this runs on scope, the click handler returns at once. The
                        // switch shows the new value only when focusNotificationsEnabled changes.
                        scope.launch { setFocusNotifications(container, checked) }
                    }
                }
            }

            Switch(
                checked = focusNotificationsEnabled.value,
                onCheckedChange = onFocusChange,
                colors = SwitchDefaults.colors(checkedTrackColor = Neon)
            )
        }
        Text(
            text = "倒计时结束时发送本地通知；正计时不会自动提醒。",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            color = TEXT_SECONDARY,
            fontSize = 12.sp
        )
        // 任务到期提醒
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("任务到期提醒", modifier = Modifier.weight(1f), fontSize = 15.sp)
            // Unlike the focus switch, the off case is tested first here, so turning off never
            // checks notification status or touches the permission launcher.
            val onTaskChange: (Boolean) -> Unit = remember(scope, container, context, taskPermLauncher) {
                { checked: Boolean ->
                    if (!checked) {
                        // Turning off does two things: it starts disableTaskNotifications in a
                        // coroutine, and it separately clears scheduled notifications through
                        // removeAll below.
                        scope.launch { disableTaskNotifications(container) }
                        // This runs right away on the caller's thread, without waiting for
                        // disableTaskNotifications to finish.
                        TaskNotificationScheduler.removeAll(context)
                    } else if (TaskNotificationScheduler.notificationsEnabled(context)) {
                        // The SetTaskNotificationsOnTask object is built with the container and
                        // then invoked inside the coroutine.
                        scope.launch { SetTaskNotificationsOnTask(container)() }
                    } else {
                        // Here notifications are reported disabled, so only the permission request
                        // goes out and no setting is written in this handler.
                        taskPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            Switch(
                checked = taskNotificationsEnabled.value,
                onCheckedChange = onTaskChange,
                colors = SwitchDefaults.colors(checkedTrackColor = Neon)
            )
        }
        Text(
            text = "在任务设定的到期时间或提前量到达时发送本地通知。",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            color = TEXT_SECONDARY,
            fontSize = 12.sp
        )

        // ── 日程提醒诊断与操作 ──
        ReminderDiagnosticsRows(container)
    }
}
