/*
 * Shows the habit frequency controls inside a column: a picker row for the frequency, followed by
 * a stepper for target days whenever the frequency is not "daily". Both values are caller-owned
 * state objects, so every click writes straight back to them and this section recomposes from
 * their new values. Choosing any frequency resets the target to 1, so a count that was valid under
 * one cap never carries over to a frequency with a smaller cap.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.ui.theme.Ink

/** 作用域：[ColumnScope]，用于 [SectionCard] 内容槽中直接放置子组件 */
@Composable
internal fun ColumnScope.FrequencySection(
    frequency: MutableState<String>,
    targetDays: MutableIntState,
) {
    // 频率选择：切换时目标天数重置为 1
    FormPickerRow(
        label = "频率",
        options = FREQUENCY_OPTIONS,
        selected = frequency.value,
        onSelect = { newValue ->
            frequency.value = newValue
            targetDays.intValue = 1
        },
    )

    // 目标天数：条件渲染，每日类型隐藏
    if (frequency.value != "daily") {
        // The divider exists only alongside the stepper, so a daily habit shows the picker alone,
        // with no trailing line.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
        )

        // Puts the label at the start and the stepper controls at the end of one full-width row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a static label; the live count is shown separately between the two buttons.
            Text(
                "目标",
                color = Ink,
                fontSize = 15.sp,
            )
            // The weighted spacer takes all leftover width, which pushes the minus button, count
            // and plus button to the right edge.
            Spacer(Modifier.weight(1f))
            // 减号按钮
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                    .clickable { targetDays.intValue = (targetDays.intValue - 1).coerceAtLeast(1) }
                    .size(30.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The minus button's click clamps the count at 1, so pressing it at 1 gives 0,
                // which is then raised back to 1.
                Text("\u2212", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // 数值拼接 " 天"
            Text(
                "${targetDays.intValue} 天",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // 加号按钮：上限每周 7 天，否则 31 天
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                    .clickable {
                        // The cap is chosen from the current frequency at click time: "weekly"
                        // allows up to 7 and anything else up to 31. For example, at 7 on weekly,
                        // 8 is clamped back to 7.
                        targetDays.intValue = (targetDays.intValue + 1)
                            .coerceAtMost(if (frequency.value == "weekly") 7 else 31)
                    }
                    .size(30.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The plus glyph is the tap target for the capped increment above.
                Text("+", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
