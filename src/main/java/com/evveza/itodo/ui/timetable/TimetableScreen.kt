/*
 * Renders a timetable screen with courses grouped under weekday headings, a bottom-sheet form to
 * add or edit a course, a delete confirmation, and a sheet for creating semesters. TimetableStore
 * holds the course and semester lists as Compose state and runs every server call on
 * container.appScope, reporting the outcome through an onDone callback. TimetableScreen remembers
 * one store, loads it once, and reads its lists directly, so each write to courses or semesters
 * recomposes the list. The course form's fields are MutableState holders created inside the sheet;
 * CourseInfoSection and ExtraInfoSection take holders of the same kind and write into them through
 * FieldRow, TimeRow and OptionChip.
 */
package com.evveza.itodo.ui.timetable

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.CourseInput
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.SemesterInput
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.SectionCard
import com.evveza.itodo.ui.habits.HABIT_PRESET_COLORS
import com.evveza.itodo.ui.habits.parseHexColor
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import java.util.Locale
import kotlinx.coroutines.launch

/** 1 = 星期一，与 Course.dayOfWeek 一致。 */
internal val DAYS = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
internal val TEXT_PLACEHOLDER = Color(0xFFB0B0B5)

/** "HH:mm" → 当天的分钟数；无法解析的部分按 0 计。 */
internal fun minutesOfDay(time: String): Int {
    val parts = time.split(":")
    // A missing or non-numeric part counts as 0, so "09:30" gives 9*60+30 = 570, "7" gives 420 and
    // "abc" gives 0.
    return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
}

/**
 * Locale.US keeps the digits ASCII whatever the device locale is, so (8, 5) always formats as
 * "08:05".
 */
internal fun timeText(h: Int, m: Int): String = "%02d:%02d".format(Locale.US, h, m)

/** 展示用时间：只取 "HH:mm"（服务端可能带秒）。 */
internal fun timeLabel(time: String): String = time.take(5)

/** 输入的 "8:05" / "08:05" → "08:05"；不是合法时间则为 null。 */
private fun parseTime(text: String): String? {
    // Accepts an ASCII colon or a full-width "：", a one- or two-digit hour and exactly two minute
    // digits, and matchEntire rejects any extra characters after trimming. For example " 8：05 "
    // matches, while "8:5" and "8:05am" return null.
    val match = Regex("""(\d{1,2})[:：](\d{2})""").matchEntire(text.trim()) ?: return null
    val h = match.groupValues[1].toInt()
    val m = match.groupValues[2].toInt()
    // The regex alone would allow "24:00" or "9:75", so this range check returns null for them.
    return if (h < 24 && m < 60) timeText(h, m) else null
}

/**
 * Each method launches on container.appScope rather than a composition-bound scope, and writes its
 * result into mutableStateOf fields that the screen reads, which triggers recomposition. The write
 * methods touch the local lists only after the service call returns, so a thrown exception leaves
 * them as they were.
 */
private class TimetableStore(private val container: AppContainer) {
    var courses by mutableStateOf<List<Course>>(emptyList())
    var semesters by mutableStateOf<List<Semester>>(emptyList())
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        container.appScope.launch {
            // isLoading is set inside the coroutine, so the screen shows the spinner only once the
            // launch has started.
            isLoading = true
            try {
                // Courses stay ordered by day of week, then start time; every write below re-sorts
                // the same way so the order holds.
                courses = container.services.courses().sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                // If this call throws, courses keeps the newly loaded list while semesters keeps
                // its previous value.
                semesters = container.services.semesters()
                // A successful reload clears any earlier error message.
                error = null
            } catch (exception: Exception) {
                // The previously loaded courses are kept on failure, and the screen shows this
                // message only while the course list is empty.
                error = exception.message ?: "无法加载课程表"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * onDone receives null on success, otherwise the exception message or a fixed fallback.
     */
    fun create(input: CourseInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                // The server's returned course is appended, then the list is re-sorted. startTime
                // is compared as a string, which matches time order for zero-padded "HH:mm" values
                // such as "08:00" before "10:15".
                courses = (courses + container.services.createCourse(input))
                    .sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }

    fun update(course: Course, input: CourseInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                val updated = container.services.updateCourse(course.id, input)
                // The old entry is dropped by id and the server's copy appended, then re-sorted
                // because day or time may have changed.
                courses = (courses.filterNot { it.id == course.id } + updated)
                    .sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }

    fun delete(course: Course, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                container.services.deleteCourse(course.id)
                // The local list changes only after the server delete succeeds, so a failure
                // leaves it untouched.
                courses = courses.filterNot { it.id == course.id }
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "删除失败")
            }
        }
    }

    fun createSemester(input: SemesterInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                // Semesters are appended in creation order and never sorted.
                semesters = semesters + container.services.createSemester(input.name, input.startDate, input.endDate)
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }
}

/**
 * 课程表：按星期列出本周课程（同一天按开始时间），点课程编辑，× 删除；
 * 右下角 "+"（creationRequestID）添加课程，顶栏「新建学期」供表单选择学期。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimetableScreen(session: AppSession, container: AppContainer, onToast: (String) -> Unit) {
    // remember keeps one store across recompositions, so its lists survive while the screen stays
    // composed.
    val store = remember { TimetableStore(container) }
    var showForm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Course?>(null) }
    var pendingDelete by remember { mutableStateOf<Course?>(null) }
    var showSemesterDialog by remember { mutableStateOf(false) }
    // Seeded with the current request ID so only a later "+" press opens the form.
    var lastCreationRequest by remember { mutableStateOf(session.creationRequestID) }
    // Keyed on Unit, so the load runs once when the screen first enters composition.
    LaunchedEffect(Unit) { store.load() }
    // Restarts whenever creationRequestID changes. The comparison inside skips the first run, when
    // the ID still equals its seeded value.
    LaunchedEffect(session.creationRequestID) {
        if (session.creationRequestID != lastCreationRequest) {
            lastCreationRequest = session.creationRequestID
            // Clearing editing makes the sheet open as a new-course form even if an edit was last
            // selected.
            editing = null
            showForm = true
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("课程表", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "新建学期", color = Neon, fontSize = 15.sp,
                modifier = Modifier.clickable { showSemesterDialog = true }.padding(6.dp),
            )
        }
        when {
            // Branch order matters: the spinner and the error text replace the list only while no
            // courses are loaded, so a failed reload keeps showing existing courses.
            store.isLoading && store.courses.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Neon)
            }
            store.error != null && store.courses.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("无法加载课程表：${store.error}", fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
            }
            // Reached when loading has finished with no error and no courses.
            store.courses.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📚", fontSize = 40.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("还没有课程", fontSize = 18.sp, color = TEXT_SECONDARY)
                    Text(
                        "先新建学期，再点右下角 + 添加课程", fontSize = 14.sp,
                        color = TEXT_SECONDARY.copy(alpha = 0.7f), modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp).padding(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Days run 1..7 to match DAYS, so a course whose dayOfWeek falls outside that
                // range is never shown.
                for (day in 1..DAYS.size) {
                    // store.courses is kept ordered by day, then start time.
                    val dayCourses = store.courses.filter { it.dayOfWeek == day }
                    if (dayCourses.isEmpty()) continue
                    FormLabel(DAYS[day - 1], Modifier.padding(top = 8.dp, start = 4.dp))
                    SectionCard {
                        dayCourses.forEachIndexed { index, course ->
                            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                            CourseRow(
                                course = course,
                                semester = store.semesters.firstOrNull { it.id == course.semesterId },
                                onClick = { editing = course; showForm = true },
                                onDelete = { pendingDelete = course },
                            )
                        }
                    }
                }
            }
        }
    }

    if (showForm) {
        // Taking a snapshot of editing here means the onSave lambda below decides between create
        // and update from the course the sheet was opened with.
        val course = editing
        // Resetting both flags on dismiss stops a later "+" press from reopening with the last
        // edited course.
        val close = { showForm = false; editing = null }
        ModalBottomSheet(
            onDismissRequest = close,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Shown above the form only when non-empty. The state is remembered inside the sheet,
            // so it starts empty each time the sheet reopens.
            val conflictMessage = remember { mutableStateOf("") }
            if (conflictMessage.value.isNotEmpty()) {
                Text(
                    conflictMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            // These remember calls have no keys; their initial values are read when the sheet
            // content first composes, and because the sheet leaves composition when showForm is
            // false, each opening reseeds them. A new course starts on Monday, 08:00–08:45, with
            // the first preset color and the last semester's id, or "" when there are no
            // semesters.
            CourseFormSheetContent(
                editing = course != null,
                name = remember { mutableStateOf(course?.name ?: "") },
                dayOfWeek = remember { mutableIntStateOf(course?.dayOfWeek ?: 1) },
                startTime = remember { mutableStateOf(course?.startTime?.let(::timeLabel) ?: "08:00") },
                endTime = remember { mutableStateOf(course?.endTime?.let(::timeLabel) ?: "08:45") },
                location = remember { mutableStateOf(course?.location ?: "") },
                teacher = remember { mutableStateOf(course?.teacher ?: "") },
                color = remember { mutableStateOf(course?.color ?: HABIT_PRESET_COLORS.first()) },
                semesterId = remember { mutableStateOf(course?.semesterId ?: store.semesters.lastOrNull()?.id ?: "") },
                conflictMessage = conflictMessage,
                course = course,
                saving = remember { mutableStateOf(false) },
                semesters = store.semesters,
                courses = store.courses,
                onSave = { input, onDone ->
                    if (course == null) store.create(input, onDone) else store.update(course, input, onDone)
                },
                onDismiss = close,
            )
        }
    }

    // pendingDelete is cleared right after the request is launched, not when it finishes, and only
    // a failure message reaches onToast.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    store.delete(target) { err -> err?.let(onToast) }
                    pendingDelete = null
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消", color = Neon) } },
            title = { Text("删除课程「${target.name}」？") },
            text = { Text("此操作无法撤销") },
        )
    }

    // The sheet closes as soon as save is pressed; the toast reports success or the error once
    // createSemester finishes.
    if (showSemesterDialog) SemesterDialog(
        onSave = { input ->
            store.createSemester(input) { err -> if (err == null) onToast("已新建学期「${input.name}」") else onToast(err) }
            showSemesterDialog = false
        },
        onDismiss = { showSemesterDialog = false },
    )
}

@Composable
private fun CourseRow(course: Course, semester: Semester?, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // parseHexColor returning null falls back to Neon for the color strip.
        Box(Modifier.size(width = 4.dp, height = 36.dp).background(parseHexColor(course.color) ?: Neon, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(course.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            Text(
                listOfNotNull("${timeLabel(course.startTime)}–${timeLabel(course.endTime)}", course.location, course.teacher, semester?.name)
                    .joinToString(" · "),
                fontSize = 12.sp, color = TEXT_SECONDARY,
            )
        }
        // The icon has its own clickable, so a tap on it sets pendingDelete instead of opening the
        // edit form.
        Icon(
            Icons.Rounded.Close, contentDescription = "删除", tint = TEXT_SECONDARY,
            modifier = Modifier.clickable(onClick = onDelete).padding(6.dp).size(18.dp),
        )
    }
}

/** 新建学期：与课程表单同样的底部表单（取消 · 标题 · 保存）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SemesterDialog(onSave: (SemesterInput) -> Unit, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf("") }
    // Both dates are prefilled: start with today's date key, end with the key for 140 days after
    // today.
    val startDate = remember { mutableStateOf(DateUtil.dateKey(DateUtil.startOfToday())) }
    val endDate = remember { mutableStateOf(DateUtil.dateKey(DateUtil.addDays(DateUtil.startOfToday(), 140))) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("取消", color = TEXT_SECONDARY, fontSize = 15.sp, modifier = Modifier.clickable { onDismiss() }.padding(6.dp))
            Spacer(Modifier.weight(1f))
            Text("新建学期", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Save is greyed out and unclickable while the name is blank. The dates are sent as
            // typed, only trimmed.
            Text(
                "保存", color = if (name.value.isBlank()) TEXT_PLACEHOLDER else Neon, fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = name.value.isNotBlank()) {
                    onSave(SemesterInput(name.value.trim(), startDate.value.trim(), endDate.value.trim()))
                }.padding(6.dp),
            )
        }
        Column(Modifier.padding(horizontal = 12.dp).padding(bottom = 24.dp)) {
            SectionCard {
                FieldRow("学期名称", name, "如 2026 秋季学期")
                FormDivider()
                FieldRow("开始日期", startDate, "yyyy-MM-dd")
                FormDivider()
                FieldRow("结束日期", endDate, "yyyy-MM-dd")
            }
        }
    }
}

// ── 课程信息：名称、星期、开始 / 结束时间 ──
@Composable
internal fun ColumnScope.CourseInfoSection(
    name: MutableState<String>,
    dayOfWeek: MutableIntState,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
) {
    FieldRow("名称", name, "课程名称")
    FormDivider()
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text("星期", fontSize = 15.sp, color = Ink)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip shows the last character of the day name, and index + 1 maps it back to
            // the 1-based dayOfWeek, so the third chip stores 3.
            DAYS.forEachIndexed { index, day ->
                OptionChip(day.takeLast(1), dayOfWeek.intValue == index + 1) { dayOfWeek.intValue = index + 1 }
            }
        }
    }
    FormDivider()
    TimeRow("开始时间", startTime)
    FormDivider()
    TimeRow("结束时间", endTime)
}

// ── 补充信息：学期、地点、教师、颜色 ──
@Composable
internal fun ColumnScope.ExtraInfoSection(
    semesters: List<Semester>,
    location: MutableState<String>,
    teacher: MutableState<String>,
    color: MutableState<String>,
    semesterId: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text("学期", fontSize = 15.sp, color = Ink)
        Spacer(Modifier.height(8.dp))
        // With no semesters only this hint shows; the chip row stays empty and semesterId keeps
        // its current value.
        if (semesters.isEmpty()) Text("还没有学期，请先在课程表顶部新建", fontSize = 13.sp, color = TEXT_PLACEHOLDER)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its id equals semesterId, so an id matching no semester
            // leaves every chip unselected.
            semesters.forEach { s -> OptionChip(s.name, semesterId.value == s.id) { semesterId.value = s.id } }
        }
    }
    FormDivider()
    FieldRow("地点", location, "教室")
    FormDivider()
    FieldRow("教师", teacher, "任课教师")
    FormDivider()
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text("颜色", fontSize = 15.sp, color = Ink)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The selected swatch is drawn at 28.dp instead of 22.dp; colors are compared as hex
            // strings, so a course color outside HABIT_PRESET_COLORS shows no swatch as selected.
            HABIT_PRESET_COLORS.forEach { hex ->
                Box(
                    Modifier.size(if (color.value == hex) 28.dp else 22.dp)
                        .background(parseHexColor(hex) ?: Neon, CircleShape)
                        .clickable { color.value = hex },
                )
            }
        }
    }
}

@Composable
private fun FormDivider() = HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes only the colors: white text on Neon when selected, otherwise Ink on a
    // faint onSurface tint.
    Text(
        text, fontSize = 14.sp, color = if (selected) Color.White else Ink,
        modifier = Modifier
            .background(if (selected) Neon else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun FieldRow(label: String, value: MutableState<String>, placeholder: String) {
    // The label has a fixed 72.dp width, so the text fields of stacked rows line up.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 15.sp, color = Ink, modifier = Modifier.width(72.dp))
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            textStyle = TextStyle(color = Ink, fontSize = 15.sp),
            cursorBrush = SolidColor(Neon),
            singleLine = true,
            modifier = Modifier.weight(1f).semantics { contentDescription = label },
            decorationBox = { inner ->
                if (value.value.isEmpty()) Text(placeholder, color = TEXT_PLACEHOLDER, fontSize = 15.sp)
                inner()
            },
        )
    }
}

/** 时间输入：文本合法（H:mm）时才写入 time，因此 time 始终是补零的 "HH:mm"。 */
@Composable
private fun TimeRow(label: String, time: MutableState<String>) {
    // Seeded once from time.value, so later changes to time made elsewhere do not update the text.
    // The text keeps whatever is typed, while time keeps the last valid value.
    var text by remember { mutableStateOf(time.value) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 15.sp, color = Ink, modifier = Modifier.weight(1f))
        // Typing "8:" leaves time unchanged and turns the text red; "8:30" then writes "08:30" to
        // time and the text turns Neon.
        BasicTextField(
            value = text,
            onValueChange = { v -> text = v; parseTime(v)?.let { time.value = it } },
            textStyle = TextStyle(
                color = if (parseTime(text) == null) MaterialTheme.colorScheme.error else Neon,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            ),
            cursorBrush = SolidColor(Neon),
            singleLine = true,
            modifier = Modifier.width(64.dp).semantics { contentDescription = label },
        )
    }
}
