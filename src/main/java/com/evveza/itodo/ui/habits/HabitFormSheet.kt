package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitInput
import com.evveza.itodo.ui.components.EmojiPickerGrid
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

internal val GrayText = Color(0xFF9B9BA1)

internal val HABIT_TYPE_OPTIONS = listOf("养成" to "build", "戒除" to "quit")
internal val FREQUENCY_OPTIONS = listOf("每天" to "daily", "每周" to "weekly", "每月" to "monthly")
internal val REMINDER_OPTIONS = listOf("不提醒" to 0, "每天提醒" to 1)

/** 新建（habit 为 null）或编辑习惯的表单；表单状态都在这里，交给 [HabitFormSheetContent] 读写。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitFormSheet(container: AppContainer, habit: Habit?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val time = habit?.reminderTime?.split(":")
    val name = remember { mutableStateOf(habit?.name ?: "") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val reminderHour = remember { mutableIntStateOf(time?.getOrNull(0)?.toIntOrNull() ?: 9) }
    val reminderMinute = remember { mutableIntStateOf(time?.getOrNull(1)?.toIntOrNull() ?: 0) }
    val emoji = remember { mutableStateOf(habit?.icon) }
    val colorHex = remember { mutableStateOf(habit?.color ?: HABIT_PRESET_COLORS.first()) }
    val note = remember { mutableStateOf(habit?.note ?: "") }
    val frequency = remember { mutableStateOf(habit?.frequency ?: "daily") }
    val targetDays = remember { mutableIntStateOf(habit?.targetDays ?: 1) }
    val habitType = remember { mutableStateOf(habit?.habitType ?: "build") }
    val reminderType = remember { mutableIntStateOf(habit?.reminderType ?: 0) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showSpectrum = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    val content = HabitFormSheetContent(
        onDismiss, habit != null, scope, container, habit, name, saving, error, reminderHour, reminderMinute,
        emoji, colorHex, note, frequency, targetDays, habitType, reminderType, showEmojiPicker, showSpectrum, showTimePicker,
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) { with(content) { invoke() } }

    if (showEmojiPicker.value) AlertDialog(
        onDismissRequest = { showEmojiPicker.value = false },
        confirmButton = { TextButton(onClick = { showEmojiPicker.value = false }) { Text("完成") } },
        title = { Text("选择图标") },
        text = { EmojiPickerGrid(emoji.value, { emoji.value = it; showEmojiPicker.value = false }, Modifier.height(320.dp)) },
    )
    if (showSpectrum.value) SpectrumDialog(onPick = { colorHex.value = it; showSpectrum.value = false }, onDismiss = { showSpectrum.value = false })
    if (showTimePicker.value) {
        val state = rememberTimePickerState(reminderHour.intValue, reminderMinute.intValue, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            confirmButton = { TextButton(onClick = { reminderHour.intValue = state.hour; reminderMinute.intValue = state.minute; showTimePicker.value = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showTimePicker.value = false }) { Text("取消") } },
            text = { TimePicker(state) },
        )
    }
}

/** 色相条取自定义颜色，饱和度与亮度固定，得到的颜色与预设色一样鲜明。 */
@Composable
private fun SpectrumDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    var hue by remember { mutableFloatStateOf(200f) }
    val color = Color.hsv(hue, 0.6f, 0.95f)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(colorHex(color)) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("自定义颜色") },
        text = {
            Column {
                Box(Modifier.fillMaxWidth().height(36.dp).background(color, RoundedCornerShape(10.dp)))
                Spacer(Modifier.height(12.dp))
                Slider(value = hue, onValueChange = { hue = it }, valueRange = 0f..359f)
            }
        },
    )
}

/** 一个选项行：左侧标签，右侧当前选项，点击弹出全部选项。options 为（显示文字, 取值）。 */
@Composable
internal fun FormPickerRow(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().clickable { expanded = true }.padding(horizontal = 12.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 15.sp, color = Ink)
            Spacer(Modifier.weight(1f))
            Text(options.firstOrNull { it.second == selected }?.first ?: selected, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Neon)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Color(0xFFB4B4BB), modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (text, value) ->
                DropdownMenuItem(text = { Text(text, color = if (value == selected) Neon else Ink) }, onClick = { expanded = false; onSelect(value) })
            }
        }
    }
}

@Composable
internal fun ColorDot(hex: String, selected: Boolean, onClick: () -> Unit) =
    Dot(Modifier.background(parseHexColor(hex) ?: Neon).semantics { contentDescription = hex }, selected, onClick)

/** 自定义色：未选中时显示色环，选中后显示所选颜色。 */
@Composable
internal fun CustomColorDot(color: Color, selected: Boolean, onClick: () -> Unit) = Dot(
    (if (selected) Modifier.background(color) else Modifier.background(Brush.sweepGradient(HABIT_PRESET_COLORS.mapNotNull { parseHexColor(it) } + Color(0xffff6b6b))))
        .semantics { contentDescription = "自定义颜色" },
    selected, onClick,
)

@Composable
private fun Dot(fill: Modifier, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(CircleShape).then(fill)
            .border(if (selected) 2.dp else 0.dp, if (selected) Ink.copy(alpha = 0.5f) else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { if (selected) Text("✓", fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Bold) }
}

/** 校验后创建或更新习惯；成功则关闭表单，失败把错误留在 error 中显示。 */
internal suspend fun saveHabitForm(
    editing: Boolean, container: AppContainer, habit: Habit?, onDismiss: () -> Unit,
    saving: MutableState<Boolean>, error: MutableState<String?>,
    reminderHour: MutableIntState, reminderMinute: MutableIntState,
    name: MutableState<String>, emoji: MutableState<String?>, colorHex: MutableState<String>, note: MutableState<String>,
    frequency: MutableState<String>, targetDays: MutableIntState, habitType: MutableState<String>, reminderType: MutableIntState,
) {
    saving.value = true
    error.value = null
    val input = HabitInput(
        name = name.value.trim(),
        frequency = frequency.value,
        targetDays = targetDays.intValue,
        habitType = habitType.value,
        note = note.value.trim().ifEmpty { null },
        color = colorHex.value,
        icon = emoji.value.orEmpty(),
        reminderType = reminderType.intValue,
        reminderTime = if (reminderType.intValue > 0) "%02d:%02d".format(reminderHour.intValue, reminderMinute.intValue) else null,
        weekdays = habit?.weekdays,
    )
    try {
        if (editing && habit != null) container.services.updateHabit(habit.id, input) else container.services.createHabit(input)
        onDismiss()
    } catch (e: Exception) {
        error.value = e.message ?: "保存失败"
    } finally {
        saving.value = false
    }
}
