/*
 * Renders the due-date row's trailing label as a composable function object. It reads the shared
 * dueDate state and shows either its formatted label or a fallback. Tapping it sets showDatePicker
 * to true, and the owner of that state opens the picker.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Neon

/** 到期日期行右侧内容 — 显示标签。 */

internal class DueDateText(
    private val dueDate: MutableState<String?>,
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val dd = dueDate.value
        // Both a null date and a date that quickAddDateLabel returns null for fall back to the
        // unset label.
        val label = (if (dd != null) quickAddDateLabel(dd) else null) ?: "不设置"
        Text(
            label,
            modifier = Modifier.clickable { showDatePicker.value = true },
            color = if (dueDate.value != null) Neon else Color(0xFF9B9BA1),
            fontSize = 14.sp,
        )
    }
}
