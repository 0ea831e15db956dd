/*
 * Shows the label of the current repeat rule and sets showRepeatPicker to true when tapped. Unlike
 * the integer-backed rows, it reads the label directly from the RepeatKind held in the shared
 * state, and the caller's picker updates it.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.ui.theme.Neon

/** 重复行右侧内容 — 显示重复规则。 */

internal class RepeatText(
    private val repeatKind: MutableState<RepeatKind>,
    private val showRepeatPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = repeatKind.value.label
        // Only RepeatKind.NONE gets the fixed color 0xFF9B9BA1; every other kind is shown in Neon.
        Text(
            label,
            modifier = Modifier.clickable { showRepeatPicker.value = true },
            color = if (repeatKind.value != RepeatKind.NONE) Neon else Color(0xFF9B9BA1),
            fontSize = 14.sp,
        )
    }
}
