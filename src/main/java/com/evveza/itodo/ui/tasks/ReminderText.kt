/*
 * Shows the label of the current reminder type and sets showReminderPicker to true when tapped.
 * The integer in reminderType is mapped through ReminderType.from, so this class only reads the
 * state and never changes the reminder itself.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.ui.theme.Neon

/** 提醒行右侧内容 — 显示提醒状态。 */

internal class ReminderText(
    private val reminderType: MutableState<Int>,
    private val showReminderPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = ReminderType.from(reminderType.value).label
        // The color checks the raw value, so 0 shows the fixed color 0xFF9B9BA1 while any other
        // value, such as 1, shows Neon.
        Text(
            label,
            modifier = Modifier.clickable { showReminderPicker.value = true },
            color = if (reminderType.value != 0) Neon else Color(0xFF9B9BA1),
            fontSize = 14.sp,
        )
    }
}
