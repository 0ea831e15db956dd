/*
 * Holds shared settings-screen pieces: row, switch, divider and dialog wrappers over Material and
 * project components, two reorder bottom sheets, notification toggles and a reminder self-check
 * block. The reorder sheets copy their input into local state when first shown and hand the edited
 * list back only through onSave, while OrderSheet supplies their shared cancel/title/save header.
 * The notification helpers are suspend functions that first switch the setting and then reschedule
 * through TaskNotificationScheduler. The diagnostics rows query the scheduler for status during
 * composition and keep the last test outcome in local state.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.notif.TaskNotificationScheduler
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.MenuTab
import com.evveza.itodo.ui.eisenhower.QuadrantSpec
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.ui.theme.Separator
import com.evveza.itodo.vm.StoreRegistry

internal val GREEN = Color(0xFF34C759)
internal val RED = Color(0xFFFF3B30)

/** 设置行：components.SettingsRow 之上加取值、箭头与禁用态。 */
@Composable
internal fun SettingsRow(
    label: String,
    value: String? = null,
    showChevron: Boolean = false,
    clickLabel: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // A disabled row passes a null onClick rather than a disabled flag. An explicit trailing
    // composable wins over showChevron, and with neither set the row has no trailing content.
    com.evveza.itodo.ui.components.SettingsRow(
        title = label, subtitle = value, destructive = destructive,
        onClick = onClick?.takeIf { enabled },
        trailing = trailing ?: if (showChevron) { { Text("›", color = TEXT_SECONDARY, fontSize = 16.sp) } } else null,
    )
}

@Composable
internal fun SettingsToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping the row and flipping the switch both report the new value through onCheckedChange,
    // so callers handle a single path.
    SettingsRow(label, onClick = { onCheckedChange(!checked) }, trailing = {
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Neon))
    })
}

@Composable
internal fun SettingsDivider() {
    HorizontalDivider(color = Separator, modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
internal fun ConfirmDialog(title: String, message: String, confirmText: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = confirmDialogConfirmText(confirmText)) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrderSheet(title: String, onSave: () -> Unit, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The sheet does not close itself on 保存; it stays open unless the caller's onSave or onDismiss
    // hides it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(onClick = onDismiss) { Text("取消", color = TEXT_SECONDARY) }
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
            TextButton(onClick = onSave) { Text("保存", color = Neon) }
        }
        content()
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
internal fun MenuOrderSheet(order: List<MenuTab>, onSave: (List<MenuTab>) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so the edited order is seeded from order on first composition, and
    // later changes to order are ignored while the sheet stays shown.
    val state = remember { mutableStateOf(order) }
    OrderSheet("底栏 Tab 顺序", { onSave(state.value) }, onDismiss, menuOrderRowContent(state))
}

@Composable
internal fun QuadrantOrderSheet(
    quadrants: List<QuadrantSpec>,
    hiddenQuadrants: Set<QuadrantSpec>,
    onSave: (List<QuadrantSpec>) -> Unit,
    onDismiss: () -> Unit,
) {
    val state = remember { mutableStateOf(quadrants) }
    val hidden = remember { mutableStateOf(hiddenQuadrants) }
    // Hidden quadrants are subtracted from the edited order on save. For example, four quadrants
    // with one hidden yield a three-item list in the user's order.
    OrderSheet("四象限排序", { onSave(state.value - hidden.value) }, onDismiss) { QuadrantOrderItems(state, hidden).Content() }
}

internal suspend fun setFocusNotifications(container: AppContainer, enabled: Boolean) =
    SetFocusNotificationsTask(container, enabled)()

/** 关闭时取消已排的任务提醒；开启时按全部未完成任务重新排程（读取失败时用任务页已加载的）。 */
internal suspend fun setTaskNotifications(container: AppContainer, enabled: Boolean) {
    // The on/off step finishes before the task list is fetched. Both branches then end in
    // scheduleTaskReminders with the same enabled flag.
    if (enabled) SetTaskNotificationsOnTask(container)() else disableTaskNotifications(container)
    // If fetching the active tasks throws, the tasks already held by the registered task store are
    // used, or an empty list when no store is registered.
    val tasks = runCatching { container.services.activeTasks() }.getOrDefault(StoreRegistry.tasks?.tasks.orEmpty())
    TaskNotificationScheduler.scheduleTaskReminders(container.context, tasks, enabled)
}

// 提醒自检：权限 / 精确闹钟 / 渠道状态，立即测试通知与 10 秒延迟测试
@Composable
internal fun ReminderDiagnosticsRows(container: AppContainer) {
    val context = LocalContext.current
    // Setting result from a test row recomposes this block, which also re-reads the three status
    // rows. The status values are queried, not observed, so they refresh only on such a
    // recomposition.
    var result by remember { mutableStateOf<String?>(null) }
    fun state(ok: Boolean) = if (ok) "正常" else "未开启"
    SettingsRow("通知权限", value = state(TaskNotificationScheduler.notificationsEnabled(context)))
    SettingsRow("精确闹钟", value = state(TaskNotificationScheduler.canExactAlarm(context)))
    SettingsRow("通知渠道", value = state(TaskNotificationScheduler.channelEnabled(context)))
    SettingsRow("发送测试通知") {
        result = if (TaskNotificationScheduler.sendTestNotification(container.context)) "已发送测试通知" else "未授予通知权限"
    }
    SettingsRow("10 秒后测试提醒") {
        // Any null result from scheduleTest is reported as missing notification permission.
        result = if (TaskNotificationScheduler.scheduleTest(container.context) != null) "已安排，10 秒后提醒" else "安排失败：未授予通知权限"
    }
    result?.let {
        Text(it, color = TEXT_SECONDARY, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp))
    }
}
