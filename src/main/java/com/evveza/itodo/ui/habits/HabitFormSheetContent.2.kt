package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.SectionCard
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All form state lives in holders passed in by the caller, so this class keeps nothing of its own
 * and reads and writes the caller's values directly.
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
     * The ColumnScope receiver lets this be called only from inside a column scope, where it adds
     * one column of its own.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The sheet is capped at 92% of the available height. imePadding keeps the bottom of the
        // form above the keyboard, and the extra 12dp is added inside both insets.
        Column(
            Modifier.fillMaxHeight(0.92f).navigationBarsPadding().imePadding().then(Modifier.padding(bottom = 12.dp)),
        ) {
                // ── Top action bar ──
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    ) {
                    // The pill radius of 50 percent gives fully rounded ends whatever the text
                    // width.
                    Box(
                            Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFF0F0F2))
                                .clickable(onClick = onDismiss).padding(horizontal = 18.dp, vertical = 9.dp),
                                    ) { Text("取消", color = GrayText, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
                                    // The two equal-weight spacers split the leftover width
                                    // evenly, so the title sits midway between the cancel and save
                                    // buttons.
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                            if (editing) "编辑习惯" else "新习惯",
                                                color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                                    )
                                                    Spacer(Modifier.weight(1f))
                                                    // Saving is only possible with a non-blank name and no save in progress
                                                    val canSave = name.value.isNotBlank() && !saving.value
                                                    // canSave is recomputed on every recomposition, so
                                                    // the button turns off as soon as saving.value
                                                    // becomes true. Taps while it is true are ignored,
                                                    // which keeps a second save from starting.
                                                    Box(
                                                            Modifier.clip(RoundedCornerShape(50))
                                                                    .background(if (canSave) Neon.copy(alpha = 0.12f) else Color(0xFFF0F0F2))
                                                                        .clickable(enabled = canSave) {
                                                                                // The save runs in the caller's scope rather than a
                                                                                // composition-bound one, so it is not cancelled by
                                                                                // this content recomposing.
                                                                                scope.launch {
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
                            BasicInfoSection(showEmojiPicker, emoji, name, habitType, colorHex, showSpectrum)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 频率
                    FormLabel("频率")
                    SectionCard {
                            FrequencySection(frequency, targetDays)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 提醒
                    FormLabel("提醒")
                    SectionCard {
                            ReminderSection(reminderType, showTimePicker, reminderHour, reminderMinute)
                    }

                    Spacer(Modifier.height(12.dp))

                    // 备注
                    FormLabel("备注")
                    SectionCard {
                            NoteSection(note)
                    }

                    // The value is copied to a local because a MutableState property cannot be
                    // smart-cast. The local makes the null check hold for the Text call.
                    val err = error.value
                    if (err != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            }
    }
}
