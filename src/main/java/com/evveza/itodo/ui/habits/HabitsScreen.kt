/*
 * Renders the habits tab: a header whose chart button opens a yearly check-in heatmap, a
 * Monday-to-Sunday strip of completion rings, and one row per habit with a separate tap target for
 * today's check-in. HabitsScreen owns a HabitStore remembered for the composition and loads it on
 * entry. The form, detail and heatmap sheets are shown from local state: showForm with
 * editingHabit, detailHabit, and showHeatmap. Closing the form and each detail change or delete
 * calls store.load again so the list is refreshed. The heatmap counts per-day check-ins from each
 * habit's monthlyData and picks a HEAT_PALETTE shade per day through heatFillLevel.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.HabitStore
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Each entry is a "#rrggbb" string, the same form parseHexColor reads and colorHex writes.
 */
val HABIT_PRESET_COLORS = listOf(
    "#ff6b6b", "#ffa94d", "#ffd43b", "#69db7c", "#38d9a9", "#4dabf7", "#748ffc", "#cc5de8",
)

/**
 * Ordered lightest to darkest so a heatFillLevel result indexes it directly; the legend reuses the
 * same order.
 */
internal val HEAT_PALETTE = listOf(
    Color(0xffebedf0),
    Color(0xffc7e38c),
    Color(0xff7bca70),
    Color(0xff24992f),
    Color(0xff196127),
)

/**
 * Trims whitespace, drops one leading '#', and accepts exactly six hex digits; alpha is forced
 * opaque, so "#4dabf7" gives 0x4dabf7 or 0xFF000000 = 0xFF4DABF7. Null input, 3-digit shorthand,
 * 8-digit ARGB and non-hex text all return null.
 */
fun parseHexColor(hex: String?): Color? {
    val clean = hex?.trim()?.removePrefix("#") ?: return null
    if (clean.length != 6) return null
    val n = clean.toLongOrNull(16) ?: return null
    return Color(n or 0xFF000000L)
}

/**
 * Scales each 0..1 channel by 255 and truncates to an int before packing, then masks off alpha so
 * the result is always six lowercase digits, e.g. opaque Color(0xFF4DABF7) gives "#4dabf7".
 */
fun colorHex(color: Color): String {
    val argb = android.graphics.Color.argb(
        (color.alpha * 255).toInt(),
        (color.red * 255).toInt(),
        (color.green * 255).toInt(),
        (color.blue * 255).toInt(),
    )
    val rgb = argb and 0x00FFFFFF
    return "#%06x".format(Locale.US, rgb)
}

/**
 * Formats in the device's default time zone, producing the same yyyy-MM-dd keys looked up in
 * weekLogs and monthlyData; a new SimpleDateFormat per call avoids sharing that non-thread-safe
 * class.
 */
fun dayKey(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/**
 * Only "daily" and "weekly" are matched; every other frequency value, null included, gets the
 * monthly label with targetDays.
 */
fun frequencyText(habit: Habit): String =
    when (habit.frequency) {
        "daily" -> "每天"
        "weekly" -> "每周 ${habit.targetDays} 天"
        else -> "每月 ${habit.targetDays} 天"
    }

/**
 * Screen state lives in remembered values, so the store and sheet flags survive recomposition but
 * are recreated when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitsScreen(session: AppSession, container: AppContainer, onToast: (String) -> Unit) {
    val store = remember { HabitStore(container) }
    var showForm by remember { mutableStateOf(false) }
    var editingHabit by remember { mutableStateOf<Habit?>(null) }
    var detailHabit by remember { mutableStateOf<Habit?>(null) }
    var showHeatmap by remember { mutableStateOf(false) }
    // Starts at the current request ID, so an ID already present on entry does not open the form;
    // only a later change does.
    var lastCreationRequest by remember { mutableStateOf(session.creationRequestID) }
    // Keyed on Unit, so the initial load runs once per entry into composition.
    LaunchedEffect(Unit) { store.load() }
    // Reruns whenever the request ID changes; the inequality check skips the first run, where both
    // values are equal. A null editingHabit opens the form in create mode.
    LaunchedEffect(session.creationRequestID) {
        if (session.creationRequestID != lastCreationRequest) {
            lastCreationRequest = session.creationRequestID
            editingHabit = null
            showForm = true
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(48.dp).glassPanel(null, CircleShape).clickable { showHeatmap = true },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.BarChart, contentDescription = "年度热力图", tint = Ink, modifier = Modifier.size(24.dp)) }
            Spacer(Modifier.width(10.dp))
            Text("习惯", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
        }

        when {
            // Branch order matters: the spinner and error text appear only while the list is
            // empty, so a reload over existing habits keeps the list on screen.
            store.isLoading && store.habits.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Neon) }
            store.error != null && store.habits.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("无法加载习惯：${store.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            store.habits.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("◌", fontSize = 44.sp, color = Color(0xffc7c7cc))
                    Spacer(Modifier.height(8.dp))
                    Text("还没有习惯", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("从一个小目标开始。", color = Color(0xff9b9ba1), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                HabitOverview(store.habits)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("今日习惯", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text("${store.habits.size} 项", fontSize = 13.sp, color = Color(0xff9b9ba1))
                }
                // Toggle goes through the store by id, while onOpen captures this habit object as
                // the detail sheet's subject.
                store.habits.forEach { h -> HabitRow(h, onToggle = { store.toggle(h.id) }, onOpen = { detailHabit = h }) }
                Spacer(Modifier.height(80.dp))
            }
        }
    }

    // The form's close callback clears the edit target and reloads, so both create and edit
    // results show up in the list.
    if (showForm) HabitFormSheet(container, editingHabit) { showForm = false; editingHabit = null; store.load() }
    // onEdit clears detailHabit before setting the edit target, so the detail sheet closes as the
    // form opens for the same habit.
    detailHabit?.let { h -> HabitDetailSheet(container, h, onChanged = { detailHabit = null; store.load() }, onDeleted = { detailHabit = null; store.load() }, onEdit = { detailHabit = null; editingHabit = h; showForm = true }) }
    // The sheet reads the current store.habits, so its counts recompute whenever the list is
    // reloaded.
    if (showHeatmap) ModalBottomSheet(onDismissRequest = { showHeatmap = false }, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), containerColor = MaterialTheme.colorScheme.surface) { HabitHeatmapSheet(store.habits) }
}

@Composable
private fun HabitOverview(habits: List<Habit>) {
    val today = DateUtil.startOfToday()
    // Weeks start on Monday.
    val weekStart = DateUtil.addDays(today, -((DateUtil.weekday(today) + 5) % 7))
    // With weekday numbered 1 for Sunday, as the names lookup below implies, (weekday + 5) % 7 is
    // the days back to Monday: Wednesday (4) steps back 2, Sunday (1) steps back 6.
    val days = (0..6).map { DateUtil.addDays(weekStart, it) }
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(vertical = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        days.forEach { day ->
            val isToday = DateUtil.isToday(day)
            val isFuture = day > today
            // Future days skip the progress calculation and draw only the grey track ring.
            val progress = if (isFuture) 0.0 else dayProgress(habits, day)
            val names = listOf("日", "一", "二", "三", "四", "五", "六")
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(names[DateUtil.weekday(day) - 1], fontSize = 11.sp, fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Medium, color = if (isToday) Neon else Color(0xff9b9ba1))
                Spacer(Modifier.height(6.dp))
                Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        drawArc(Color.Gray.copy(alpha = 0.15f), -90f, 360f, false, style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round))
                        // Sweep is proportional to the completed fraction, starting at the top
                        // (-90°); 2 of 4 habits done draws 180°.
                        if (!isFuture && progress > 0) drawArc(Neon, -90f, (360f * progress).toFloat(), false, style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round))
                    }
                    // The day number is faded for future days and turns Neon only when every habit
                    // is done that day.
                    Text(Calendar.getInstance().apply { timeInMillis = day }.get(Calendar.DAY_OF_MONTH).toString(), fontSize = 13.sp, fontWeight = if (isToday) FontWeight.Bold else FontWeight.Medium, color = if (isFuture) Color(0xff9b9ba1).copy(alpha = 0.4f) else if (progress >= 1) Neon else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }
}

/**
 * Fraction of habits whose weekLogs hold this day's key; null weekLogs counts as not done, and the
 * empty-list guard avoids dividing by zero. Three habits with one logged gives about 0.333.
 */
private fun dayProgress(habits: List<Habit>, day: Long): Double {
    if (habits.isEmpty()) return 0.0
    val key = dayKey(day)
    val done = habits.count { it.weekLogs?.contains(key) == true }
    return done.toDouble() / habits.size
}

@Composable
private fun HabitRow(habit: Habit, onToggle: () -> Unit, onOpen: () -> Unit) {
    val accent = parseHexColor(habit.color) ?: Neon
    // A null doneToday is treated as not done.
    val done = habit.doneToday == true
    Column(Modifier.fillMaxWidth().background(Color(0xfff6f6f8), RoundedCornerShape(16.dp)).clickable(onClick = onOpen).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EmojiIcon(habit.icon, habit.name, 24)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(habit.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = if (done) Color(0xff9b9ba1) else MaterialTheme.colorScheme.onSurface, textDecoration = if (done) TextDecoration.LineThrough else null)
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null or zero streak hides the flame and count.
                    if ((habit.streak ?: 0) > 0) {
                        Text("🔥", fontSize = 11.sp)
                        Text("${habit.streak}天", fontSize = 12.sp, color = Color(0xffff9500), fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(frequencyText(habit), fontSize = 12.sp, color = Color(0xff9b9ba1))
                }
            }
            // This inner clickable consumes the tap, so pressing the circle toggles the check-in
            // without triggering the row's onOpen.
            Box(Modifier.size(30.dp).clickable(onClick = onToggle), contentAlignment = Alignment.Center) {
                Box(Modifier.size(28.dp).background(if (done) accent else Color.Transparent, CircleShape).border(if (done) 0.dp else 1.5f.dp, if (done) Color.Transparent else Color(0xffc7c7cc), CircleShape), contentAlignment = Alignment.Center) {
                    if (done) Text("✓", fontSize = 16.sp, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun HabitHeatmapSheet(habits: List<Habit>) {
    // Starts at the current calendar year; the arrows below move it with no bounds.
    var year by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.YEAR)) }
    // Maps each day key of the shown year to how many habits have a true entry for it; false
    // entries add nothing, so every key present has a count of at least 1 and counts.size is the
    // number of active days.
    val counts = remember(year, habits) {
        val m = HashMap<String, Int>()
        val prefix = "$year-"
        habits.forEach { h -> h.monthlyData?.forEach { (k, v) -> if (v && k.startsWith(prefix)) m[k] = (m[k] ?: 0) + 1 } }
        m
    }
    val cells = remember(year, counts) {
        // clear() resets every field, including milliseconds, so the set calls yield exact
        // midnights in the default time zone.
        val cal = Calendar.getInstance(); cal.clear(); cal.set(year, Calendar.JANUARY, 1, 0, 0, 0)
        val start = cal.timeInMillis
        cal.set(year, Calendar.DECEMBER, 31, 0, 0, 0)
        val end = cal.timeInMillis
        // Pad the grid to whole Sunday-to-Saturday weeks.
        val gridStart = DateUtil.addDays(start, -((DateUtil.weekday(start) - 1) % 7))
        // (weekday - 1) % 7 is days since Sunday, so the grid starts on the Sunday on or before
        // January 1 and ends on the Saturday on or after December 31; a year ending on Wednesday
        // (4) adds 3 days. The cell total is thus a multiple of 7, which chunked(7) below relies
        // on for full columns.
        val gridEnd = DateUtil.addDays(end, 6 - ((DateUtil.weekday(end) - 1) % 7))
        val today = DateUtil.startOfToday()
        val out = ArrayList<HeatCell>()
        var d = gridStart
        // Walks one day at a time through addDays, tagging each cell with its count, whether it is
        // today, and whether it lies after the start of today.
        while (d <= gridEnd) { out.add(HeatCell(d, counts[dayKey(d)] ?: 0, DateUtil.isSameDay(d, today), d > today)); d = DateUtil.addDays(d, 1) }
        out
    }
    // heatFillLevel returns 0 for a zero count before dividing, so a max of 0 in a year with no
    // check-ins is harmless.
    val max = cells.maxOfOrNull { it.count } ?: 1
    val activeDays = counts.size
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column { Text("$year 年", fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Text("$activeDays 天有打卡", fontSize = 12.sp, color = Color(0xff9b9ba1)) }
            Spacer(Modifier.weight(1f))
            Text("<", Modifier.clickable { year-- }.padding(8.dp), color = Neon, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("今天", Modifier.clickable { year = Calendar.getInstance().get(Calendar.YEAR) }.padding(6.dp), color = Neon, fontSize = 12.sp)
            Text(">", Modifier.clickable { year++ }.padding(8.dp), color = Neon, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // Each chunk of seven cells is one column, Sunday at the top.
            val weeks = cells.chunked(7)
            items(weeks.size) { week ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    weeks[week].forEach { cell ->
                        val level = heatFillLevel(max, cell.count)
                        // Future cells use a fixed grey regardless of count; other cells use the
                        // palette shade from their level.
                        Box(Modifier.size(10.dp).background(if (cell.isFuture) Color(0xffededed) else HEAT_PALETTE[level], RoundedCornerShape(2.dp))) {
                            if (cell.isToday) Box(Modifier.fillMaxSize().border(1.5f.dp, Color(0xff2c8a5b), RoundedCornerShape(2.dp)))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Text("少", fontSize = 10.sp, color = Color(0xff9b9ba1))
            // Same HEAT_PALETTE order as the cells, so the legend runs from the level-0 shade to
            // the level-4 shade.
            HEAT_PALETTE.forEach { c -> Box(Modifier.padding(horizontal = 2.dp).size(9.dp).background(c, RoundedCornerShape(1.5f.dp))) }
            Text("多", fontSize = 10.sp, color = Color(0xff9b9ba1))
        }
    }
}

/**
 * Returns 0 to 4, one index per HEAT_PALETTE entry. When max is at most 2, counts map directly (1
 * → 2, 2 → 3). Otherwise count / max is bucketed: with max 10, counts 1, 3, 5 and 7 give levels 1,
 * 2, 3 and 4.
 */
internal fun heatFillLevel(max: Int, count: Int): Int {
    if (count == 0) return 0
    if (max <= 2) return when (count) { 1 -> 2; 2 -> 3; else -> 4 }
    val ratio = count.toDouble() / max
    return when {
        ratio <= 0.1 -> 1
        ratio <= 0.3 -> 2
        ratio <= 0.6 -> 3
        else -> 4
    }
}
