/*
 * Renders the body of a bottom sheet that creates or edits a habit. All form state lives in
 * MutableState and MutableIntState holders supplied by the caller, and each section reads and
 * writes those holders directly, so edits reach the caller without callbacks.
 * HabitFormSheetContent stacks a fixed action bar (cancel, title, save) above a scrolling column
 * of labelled section cards. BasicInfoSection fills the first card with emoji, name, type and
 * colour controls. The emoji and spectrum pickers are only requested by setting showEmojiPicker or
 * showSpectrum to true; this code never reads or clears those flags.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.SectionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so its row, dividers and colour block stack in the caller's column. It
 * has no local state: every control writes straight into the passed holders, which the save action
 * later reads.
 */
@Composable
internal fun ColumnScope.BasicInfoSection(
    showEmojiPicker: MutableState<Boolean>,
    emoji: MutableState<String?>,
    name: MutableState<String>,
    habitType: MutableState<String>,
    colorHex: MutableState<String>,
    showSpectrum: MutableState<Boolean>
) {
    // Emoji + name row
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping this tile only sets showEmojiPicker to true. Nothing here closes the picker or
        // changes emoji.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .clickable { showEmojiPicker.value = true },
            contentAlignment = Alignment.Center
        ) {
            EmojiIcon(emoji.value, name.value, size = 20)
        }
        Spacer(Modifier.width(12.dp))
        BasicTextField(
            value = name.value,
            onValueChange = { name.value = it },
            textStyle = TextStyle(color = Ink, fontSize = 16.sp),
            cursorBrush = SolidColor(Neon),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (name.value.isEmpty()) {
                    // The placeholder is drawn only while the name is exactly empty, and inner()
                    // must still run after it or the field's text and cursor would not appear. A
                    // name made only of spaces hides the placeholder even though canSave stays
                    // false for it.
                    Text("习惯名...", color = MaterialTheme.colorScheme.outline, fontSize = 16.sp)
                }
                inner()
            }
        )
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

    // Type selector
    FormPickerRow("类型", HABIT_TYPE_OPTIONS, habitType.value) { habitType.value = it }

    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

    // Color selector
    Column(Modifier
        .padding(horizontal = 12.dp, vertical = 12.dp)) {
        Text("颜色", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // This is an exact string match, so any value not spelled exactly like a preset, including
        // one that differs only in case or format, counts as custom.
        val isCustom = colorHex.value !in HABIT_PRESET_COLORS
        // One sentinel entry with an empty hex and the flag set to true is appended, so the custom
        // slot is always the last dot. Its empty hex is never compared, because the isCustomSlot
        // branch handles that entry.
        val colorItems = HABIT_PRESET_COLORS.map { it to false } + listOf("" to true)
        // The dots wrap six per row. For example, 8 presets plus the custom slot give 9 items,
        // which form a row of 6 and then a row of 3.
        colorItems.chunked(6).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                row.forEach { (hex, isCustomSlot) ->
                    if (isCustomSlot) {
                        // If the stored value cannot be parsed, the dot falls back to Neon for
                        // display only; colorHex is left as it is.
                        val customColor = parseHexColor(colorHex.value) ?: Neon
                        CustomColorDot(customColor, isCustom) { showSpectrum.value = true }
                    } else {
                        val selected = colorHex.value == hex
                        // Writing a preset hex makes isCustom false on the next recomposition, so
                        // the custom dot loses its highlight.
                        ColorDot(hex, selected) { colorHex.value = hex }
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own. Every field is a caller-owned holder or dependency, and those holders
 * must outlive recompositions of this sheet so edits are not lost.
 */
internal class HabitFormSheetContent(
    private val onDismiss: () -> Unit,
    private val editing: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val habit: Habit?,
    private val name: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val reminderHour: MutableIntState,
    private val reminderMinute: MutableIntState,
    private val emoji: MutableState<String?>,
    private val colorHex: MutableState<String>,
    private val note: MutableState<String>,
    private val frequency: MutableState<String>,
    private val targetDays: MutableIntState,
    private val habitType: MutableState<String>,
    private val reminderType: MutableIntState,
    private val showEmojiPicker: MutableState<Boolean>,
    private val showSpectrum: MutableState<Boolean>,
    private val showTimePicker: MutableState<Boolean>,
) {
    /**
     * Called with a ColumnScope receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The sheet is capped at 92% of the available height, with nav-bar and keyboard insets
        // applied. The inner scroll column uses weight(1f, fill = false), so it shrinks to fit
        // short content but never pushes the action bar out of view.
        Column(
            Modifier.fillMaxHeight(0.92f).navigationBarsPadding().imePadding().then(Modifier.padding(bottom = 12.dp)),
        ) {
                // ── Top action bar ──
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    ) {
                    // Cancel calls onDismiss directly and saves nothing. Edits stay in the
                    // holders.
                    Box(
                            Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFF0F0F2))
                                .clickable(onClick = onDismiss).padding(horizontal = 18.dp, vertical = 9.dp),
                                    ) { Text("取消", color = GrayText, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
                                    // This spacer and the one after the title share the leftover
                                    // width equally, so the title is exactly centred only when the
                                    // cancel and save pills have the same width.
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                            if (editing) "编辑习惯" else "新习惯",
                                                color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                                    )
                                                    Spacer(Modifier.weight(1f))
                                                    // Saving is only possible with a non-blank name and no save in progress
                                                    val canSave = name.value.isNotBlank() && !saving.value
                                                    // While canSave is false the click is disabled, and
                                                    // the grey background and grey text show that state.
                                                    Box(
                                                            Modifier.clip(RoundedCornerShape(50))
                                                                    .background(if (canSave) Neon.copy(alpha = 0.12f) else Color(0xFFF0F0F2))
                                                                        .clickable(enabled = canSave) {
                                                                                // saveHabitForm runs inside a coroutine on the
                                                                                // supplied scope rather than in the click handler
                                                                                // itself.
                                                                                scope.launch {
                                                                                            // It receives the holders rather than their values,
                                                                                            // so it reads the fields as they are at save time
                                                                                            // and can also write saving and error.
                                                                                            saveHabitForm(
                                                                                                            editing, container, habit, onDismiss, saving, error,
                                                            reminderHour, reminderMinute,
                                                                            name, emoji, colorHex, note, frequency, targetDays, habitType, reminderType,
                                                        )
                                                    }
                                                }.padding(horizontal = 18.dp, vertical = 9.dp),
                                                    ) { Text(if (editing) "保存" else "创建", color = if (canSave) Neon else Color(0xFFC4C4CA), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                }

                // ── Scrollable content ──
                Column(
                    Modifier.verticalScroll(rememberScrollState()).weight(1f, fill = false).padding(horizontal = 20.dp).then(Modifier.padding(bottom = 24.dp)),
                        ) {
                    // 基本信息
                    FormLabel("基本信息")
                    SectionCard {
                            // The holders for the emoji and spectrum flags are passed through so
                            // that taps inside the section can set them.
                            BasicInfoSection(showEmojiPicker, emoji, name, habitType, colorHex, showSpectrum)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 频率
                    FormLabel("频率")
                    SectionCard {
                            // Only frequency and targetDays are shared with this section.
                            FrequencySection(frequency, targetDays)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 提醒
                    FormLabel("提醒")
                    SectionCard {
                            // The reminder section also gets showTimePicker, so the time picker is
                            // requested through a flag in the same way as the emoji picker.
                            ReminderSection(reminderType, showTimePicker, reminderHour, reminderMinute)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 备注
                    FormLabel("备注")
                    SectionCard {
                            // Note text is edited in place through its holder, just like the name.
                            NoteSection(note)
                    }

                    // The error is copied into a local so Kotlin can smart-cast it to non-null. It
                    // is shown below the note card, at the end of the scroll content.
                    val err = error.value
                    if (err != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            }
    }
}
