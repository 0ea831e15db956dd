/*
 * Renders the add/edit course form shown inside a modal bottom sheet: a header row with cancel,
 * title and save actions above a scrollable body of two section cards. All field values live in
 * MutableState objects owned by the caller; the section composables write them and the save
 * handler reads them only when clicked. Saving first fixes the end time, then checks the other
 * courses for a clash in the same semester and weekday. If there is none, it sets saving, hands a
 * CourseInput to onSave, and waits for the callback either to close the sheet or to show an error.
 */
package com.evveza.itodo.ui.timetable

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.CourseInput
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.SectionCard
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

/**
 * 课程表单 BottomSheet 的内容（由 ModalBottomSheet 承载）。onSave 的回调收到错误信息或 null。
 */
@Composable
fun ColumnScope.CourseFormSheetContent(
    editing: Boolean,
    name: MutableState<String>,
    dayOfWeek: MutableIntState,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    location: MutableState<String>,
    teacher: MutableState<String>,
    color: MutableState<String>,
    semesterId: MutableState<String>,
    conflictMessage: MutableState<String>,
    course: Course?,
    saving: MutableState<Boolean>,
    semesters: List<Semester>,
    courses: List<Course>,
    onSave: (CourseInput, (String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // The height is capped at 92% of the sheet, and imePadding adds space for the on-screen
    // keyboard so the lower fields can still be reached.
    Column(
        modifier = Modifier
            .fillMaxHeight(0.92f)
            .imePadding(),
    ) {
        // 顶部栏：取消 · 居中标题 · 保存
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls onDismiss; it neither saves nor resets the hoisted field states.
            Text(
                "取消",
                color = TEXT_SECONDARY,
                fontSize = 15.sp,
                modifier = Modifier
                    .clickable { onDismiss() }
                    .padding(6.dp),
            )
            // The two equal-weight spacers split the free width evenly on either side of the
            // title.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                if (editing) "编辑课程" else "添加课程",
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.weight(1f))
            val saveLabel = if (saving.value) "保存中…" else "保存"
            // The same condition (blank name or a save in progress) greys the label here and
            // disables the click below, so the two always agree.
            val saveColor = if (name.value.isBlank() || saving.value) TEXT_PLACEHOLDER else Neon
            // The lambda reads each state's value when it runs, so it always sees the current
            // field contents; it is rebuilt only when the listed keys change.
            val onSaveClick = remember<() -> Unit>(courses, course, onSave, onDismiss) {
                {
                    // Example: start 08:00 and end 08:00 gives endMin no later than startMin, so
                    // endMin becomes 480 + 45 = 525 and endFixed is 08:45.
                    val startMin = minutesOfDay(startTime.value)
                    var endMin = minutesOfDay(endTime.value)
                    // 结束时间不晚于开始时间时，默认课长 45 分钟，最晚到 23:59
                    if (endMin <= startMin) endMin = (startMin + 45).coerceAtMost(23 * 60 + 59)
                    // endMin stays within the day: start 23:30 with no later end gives 23:59.
                    val endFixed = timeText(endMin / 60 % 24, endMin % 60)
                    // 同一学期、同一天中时间重叠的其他课程
                    val conflict = courses.firstOrNull { other ->
                        other.id != course?.id &&
                            other.dayOfWeek == dayOfWeek.intValue &&
                            other.semesterId == semesterId.value &&
                            startTime.value < other.endTime &&
                            other.startTime < endFixed
                    }
                    // The overlap test above compares time strings, not minutes, so it only orders
                    // times correctly if every time uses the same fixed-width text form. Touching
                    // ranges, where one course ends exactly when the other starts, do not count as
                    // a clash.
                    if (conflict != null) {
                        val cName = conflict.name
                        // dayOfWeek is used as a 1-based index into DAYS, so a stored value
                        // outside 1..DAYS.size would throw here.
                        val cDay = DAYS[conflict.dayOfWeek - 1]
                        val cStart = timeLabel(conflict.startTime)
                        val cEnd = timeLabel(conflict.endTime)
                        conflictMessage.value =
                            "该时段已有「$cName」（$cDay $cStart–$cEnd），请调整时间。"
                    } else {
                        // Setting saving before the call disables the save button and shows the
                        // in-progress label until the callback resets it.
                        saving.value = true
                        // The name, location and teacher are trimmed, and an empty location or
                        // teacher is sent as null. The start time is passed unchanged, while the
                        // end is the corrected endFixed.
                        onSave(
                            CourseInput(
                                name = name.value.trim(),
                                dayOfWeek = dayOfWeek.intValue,
                                startTime = startTime.value,
                                endTime = endFixed,
                                location = location.value.trim()
                                    .ifEmpty { null },
                                teacher = teacher.value.trim()
                                    .ifEmpty { null },
                                color = color.value,
                                semesterId = semesterId.value,
                            ),
                        ) { err ->
                            saving.value = false
                            // On failure the sheet stays open, and the error is shown through the
                            // same state that holds clash messages.
                            if (err == null) onDismiss() else conflictMessage.value = err
                        }
                    }
                }
            }
            Text(
                saveLabel,
                color = saveColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable(enabled = name.value.isNotBlank() && !saving.value, onClick = onSaveClick)
                    .padding(6.dp),
            )
        }
        // 可滚动的表单主体
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        ) {
            // ── 课程信息 ──
            FormLabel("课程信息")
            // CourseInfoSection edits the name, day and time states that the save handler reads.
            SectionCard {
                CourseInfoSection(
                    name = name,
                    dayOfWeek = dayOfWeek,
                    startTime = startTime,
                    endTime = endTime,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // ── 补充信息 ──
            FormLabel("补充信息")
            // ExtraInfoSection edits location, teacher, colour and semester; the chosen semesterId
            // also limits which courses the clash check compares against.
            SectionCard {
                ExtraInfoSection(
                    semesters = semesters,
                    location = location,
                    teacher = teacher,
                    color = color,
                    semesterId = semesterId,
                )
            }
        }
    }
}
