/*
 * Shows the current priority's label and sets showPriorityPicker to true when tapped. The label
 * comes from Priority.from applied to the shared integer state, so the caller's picker changes the
 * display just by writing that state.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Priority
import com.evveza.itodo.ui.theme.Neon

/** 优先级行右侧内容 — 显示优先级。 */

internal class PriorityText(
    private val priority: MutableState<Int>,
    private val showPriorityPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = Priority.from(priority.value).label
        // The color is chosen from the raw integer, not the label: 0 gets the fixed color
        // 0xFF9B9BA1 and any other value gets Neon.
        Text(
            label,
            modifier = Modifier.clickable { showPriorityPicker.value = true },
            color = if (priority.value != 0) Neon else Color(0xFF9B9BA1),
            fontSize = 14.sp,
        )
    }
}
