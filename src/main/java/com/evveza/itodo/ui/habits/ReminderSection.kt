/*
 * Renders the reminder part of the habit form: a picker row for the reminder type and, when that
 * type is positive, a tappable row showing the reminder time. All values live in state holders
 * owned by the caller. This code writes only the type and the time-picker flag; hour and minute
 * are read but never changed here.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

@Composable
internal fun ColumnScope.ReminderSection(
    reminderType: MutableIntState,
    showTimePicker: MutableState<Boolean>,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState,
) {
    // The picker works with strings, so each option's int value is turned into text, and the
    // chosen string is parsed back with toInt. Every offered value started as an int, so the round
    // trip gives the same number, e.g. 2 becomes "2" and then 2 again.
    FormPickerRow(
        "提醒",
        REMINDER_OPTIONS.map { (label, value) -> label to value.toString() },
        reminderType.intValue.toString(),
        { reminderType.intValue = it.toInt() },
    )
    // Any value of zero or below hides the divider and the time row together.
    val rt = reminderType.intValue
    // The time row only appears once a reminder type is chosen
    if (rt > 0) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showTimePicker.value = true }
                .padding(horizontal = 12.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("时间", fontSize = 15.sp, color = Ink)
            // The weighted spacer pushes the time text and the chevron to the row's right edge.
            Spacer(Modifier.weight(1f))
            // Pads both parts to two digits, so hour 7 and minute 5 show as 07:05.
            Text(
                text = "%02d:%02d".format(
                    reminderHour.intValue,
                    reminderMinute.intValue
                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Neon,
            )
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = "选择时间",
                tint = Color(0xFFB4B4BB),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
