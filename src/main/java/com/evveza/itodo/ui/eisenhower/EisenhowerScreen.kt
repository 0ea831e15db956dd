/*
 * Shows active tasks on an urgent/important four-quadrant board, filtered by a due-date range and
 * laid out as a two-column grid or a single scrolling list. EisenhowerScreen owns a TaskStore and
 * the UI state for range, layout, quadrant order and open sheets. On first composition it loads
 * tasks and metadata, then restores the layout and order from prefs. Each recomposition filters
 * store.tasks with contains, splits the result per quadrant with tasksInQuadrant, and passes each
 * part to QuadrantCard, which draws CompactTaskRow or FullTaskRow. Editing and creating go through
 * QuickAddSheet, whose onDone reloads the store.
 */
package com.evveza.itodo.ui.eisenhower

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.tasks.CircleCheckbox
import com.evveza.itodo.ui.tasks.QuickAddSheet
import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.StoreRegistry
import com.evveza.itodo.vm.TaskStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/* ---------------- 范围筛选 ---------------- */

private fun contains(range: EisenRange, dueMillis: Long?): Boolean {
    // A task with no due date passes only the ALL range, so it disappears from the TODAY, WEEK and
    // MONTH views.
    if (dueMillis == null) return range == EisenRange.ALL
    val day = DateUtil.startOfDay(dueMillis)
    val todayStart = DateUtil.startOfToday()
    return when (range) {
        EisenRange.ALL -> true
        // Overdue tasks fail both TODAY and WEEK, because both compare against today rather than
        // against a past window.
        EisenRange.TODAY -> DateUtil.isToday(dueMillis)
        // The window runs from today's midnight up to, but not including, addDays(todayStart, 8).
        // For a Monday, that covers Monday through the following Monday.
        EisenRange.WEEK -> day >= todayStart && day < DateUtil.addDays(todayStart, 8)
        // Compares formatted year-and-month strings, so any day of the current calendar month
        // matches, past days included.
        EisenRange.MONTH -> formatYM(dueMillis) == formatYM(System.currentTimeMillis())
    }
}

/**
 * Used only as an equality key by contains. The unpadded month still gives distinct strings within
 * any four-digit year.
 */
private fun formatYM(millis: Long): String =
    SimpleDateFormat("yyyyM", Locale.CHINA).format(Date(millis))

/** start 到 end 相隔的自然天数。 */
private fun dayDiff(start: Long, end: Long): Long =
    Math.round((DateUtil.startOfDay(end) - DateUtil.startOfDay(start)) / 86_400_000.0)

/* ---------------- 四象限屏 ---------------- */

val QRed = Color(0xFFE5484D)
val QBlue = Color(0xFF007AFF)
val QOrange = Color(0xFFF5A623)
val QGray = Color(0xFF8E8E93)
/**
 * A 50 percent corner radius turns any rectangle into a pill, used for the colour bars and count
 * badges.
 */
private val Capsule = RoundedCornerShape(50)

@Composable
fun EisenhowerScreen(session: AppSession, container: AppContainer) {
    // Keyed on nothing, so the store survives recomposition and is created once per time the
    // screen enters composition.
    val store = remember { TaskStore(container) }
    val scope = rememberCoroutineScope()
    var range by remember { mutableStateOf(EisenRange.ALL) }
    var grid by remember { mutableStateOf(false) }
    var quadrantOrder by remember { mutableStateOf(QuadrantSpec.DEFAULT_ORDER) }
    var detail by remember { mutableStateOf<Task?>(null) }
    var quickAdd by remember { mutableStateOf(false) }

    // Runs once per entry into composition. Tasks and metadata load before the saved layout is
    // read. If no order was saved, the default order is used.
    LaunchedEffect(Unit) {
        store.loadAllActive()
        store.loadMetadata()
        grid = container.prefs.loadEisenhowerGrid()
        quadrantOrder = container.prefs.loadQuadrantOrder() ?: QuadrantSpec.DEFAULT_ORDER
    }

    // 创建请求变化 -> 打开快速添加
    var lastCreationRequest by remember { mutableStateOf(session.creationRequestID) }
    LaunchedEffect(session.creationRequestID) {
        if (session.creationRequestID != lastCreationRequest) {
            lastCreationRequest = session.creationRequestID
            quickAdd = true
        }
    }
    var rangeMenu by remember { mutableStateOf(false) }

    // Recomputed only when the order string changes.
    val order = remember(quadrantOrder) {
        // Saved keys that fromKey does not recognise are dropped. A quadrant the saved string
        // leaves out was hidden in Settings (四象限排序与隐藏), so it is not shown.
        quadrantOrder.split(",").mapNotNull { QuadrantSpec.fromKey(it.trim()) }
    }
    // This filter also drops completed, trashed and anniversary tasks, so only open ones reach the
    // quadrants.
    val active = store.tasks.filter { !it.isAnniversary && !it.isCompleted && !it.isTrashed && contains(range, it.dueMillis) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("四象限", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // 胶囊：网格/线性 切换 + 范围菜单
            Row(
                Modifier.glassPanel(null, CircleShape),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(48.dp).clickable {
                        // Flips the state first, then persists it in a coroutine that reads the
                        // already-toggled value.
                        grid = !grid
                        scope.launch { container.prefs.setEisenhowerGrid(grid) }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and description name the mode you would switch to, not the current
                    // one.
                    Icon(
                        if (grid) Icons.AutoMirrored.Rounded.List else Icons.Rounded.GridView,
                        if (grid) "切换单列显示" else "切换四宫格显示",
                        Modifier.size(24.dp),
                        tint = Ink
                    )
                }
                // Wrapping the button and the DropdownMenu in one Box anchors the menu to this
                // button.
                Box {
                    Row(
                        Modifier.height(48.dp).clickable { rangeMenu = true }.padding(end = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.Tune, "范围", Modifier.padding(start = 12.dp).size(24.dp),
                            tint = Ink)
                    }
                    DropdownMenu(rangeMenu, { rangeMenu = false }) {
                        // Choosing an entry sets the range and closes the menu. The current range
                        // is shown in bold.
                        EisenRange.entries.forEach { r ->
                            DropdownMenuItem(
                                text = { Text(r.title, fontWeight = if (range == r) FontWeight.Bold else null) },
                                onClick = { range = r; rangeMenu = false }
                            )
                        }
                    }
                }
            }
        }

        when {
            // The spinner appears only while loading with nothing to show yet. A reload over
            // existing tasks keeps the board visible.
            store.isLoading && store.tasks.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Neon) }
            // This checks all tasks, not the filtered ones. When tasks exist but none match the
            // range, the board still shows with empty quadrant cards.
            store.tasks.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✓", color = QGray, fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("这里很清爽", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("添加一件要完成的事。", Modifier.padding(top = 4.dp), color = Color(0xFF9B9BA1), fontSize = 13.sp)
                }
            }
            // The grid does not scroll as a whole. Rows share the height equally, and each compact
            // card scrolls its own task list.
            grid -> Column(
                Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp).padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Pairs quadrants two per row. With three visible quadrants, the rows are [a, b]
                // and [c].
                order.chunked(2).forEach { rowItems ->
                    Row(
                        Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowItems.forEach { spec ->
                            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                                QuadrantCard(spec, tasksInQuadrant(spec, active, store),
                                    compact = true, onTaskClick = { detail = it }, onToggle = { store.toggle(it) })
                            }
                        }
                        // Fills the empty half of an odd last row so a lone card keeps the same
                        // width as the others.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp).padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                order.forEach { spec ->
                    QuadrantCard(spec, tasksInQuadrant(spec, active, store),
                        compact = false, onTaskClick = { detail = it }, onToggle = { store.toggle(it) })
                }
            }
        }
    }

    // A non-null detail opens the sheet in edit mode for that task. Finishing clears it and
    // reloads the active tasks.
    detail?.let { t ->
        QuickAddSheet(session, container, onDone = { detail = null; store.loadAllActive() }, onDismiss = { }, editTask = t)
    }
    if (quickAdd) {
        QuickAddSheet(session, container, onDone = { quickAdd = false; store.loadAllActive() }, onDismiss = { })
    }
}

/**
 * Each task falls into exactly one urgent/important combination. If that quadrant is hidden from
 * the order, the task is not shown anywhere.
 */
private fun tasksInQuadrant(spec: QuadrantSpec, active: List<Task>, store: TaskStore): List<Task> =
    active.filter { t ->
        val important = t.priority >= 2
        // Urgent means due within two calendar days, overdue included. A task due the day after
        // tomorrow (diff 2) is urgent; one due in three days is not. A task with no due date is
        // never urgent.
        val urgent = t.dueMillis?.let { dayDiff(DateUtil.startOfToday(), it) <= 2 } ?: false
        urgent == spec.urgent && important == spec.important
    }

@Composable
private fun QuadrantCard(
    spec: QuadrantSpec,
    tasks: List<Task>,
    compact: Boolean,
    onTaskClick: (Task) -> Unit,
    onToggle: (Task) -> Unit
) = CompositionLocalProvider(LocalContentColor provides Ink) {
    Column(
        Modifier.fillMaxWidth().fillMaxHeight()
            .background(Color(0xFFF6F6F8), RoundedCornerShape(if (compact) 12.dp else 14.dp))
            .border(1.dp, spec.color.copy(alpha = 0.30f), RoundedCornerShape(if (compact) 12.dp else 14.dp))
    ) {
        // The header holds a coloured bar, the title, the subtitle in list mode only, and a badge
        // with the task count.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.width(if (compact) 3.dp else 4.dp).height(if (compact) 12.dp else 16.dp).background(spec.color, Capsule))
            Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
            Text(spec.title, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.SemiBold)
            if (!compact) {
                Spacer(Modifier.width(6.dp))
                Text(spec.subtitle, color = Color(0xFF9B9BA1), fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.weight(1f))
            Text(
                tasks.size.toString(),
                Modifier.background(spec.color.copy(alpha = 0.15f), Capsule)
                    .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = 1.dp),
                color = spec.color,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // An empty quadrant shows a placeholder. The extra hint line appears only in list mode.
        if (tasks.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(vertical = if (compact) 8.dp else 18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(spec.emptyEmoji, fontSize = if (compact) 15.sp else 20.sp)
                Text("暂无任务", Modifier.padding(top = 2.dp), color = Color(0xFF9B9BA1), fontSize = 11.sp)
                if (!compact) {
                    Text(spec.emptyHint, Modifier.padding(top = 2.dp), color = Color(0xFFB4B4BA), fontSize = 11.sp)
                }
            }
        } else if (compact) {
            // Compact cards sit in fixed-height grid cells, so their tasks scroll inside the card
            // instead of overflowing it.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                tasks.forEach { t ->
                    CompactTaskRow(t, onClick = { onTaskClick(t) }, onToggle = { onToggle(t) })
                }
            }
        } else {
            // In list mode, rows are laid out directly, and the screen's outer column provides the
            // scrolling.
            tasks.forEach { t ->
                FullTaskRow(t, store = null, onClick = { onTaskClick(t) }, onToggle = { onToggle(t) })
            }
        }
    }
}

/**
 * Returns the due label and whether the task is overdue. Only the negative-diff case sets the flag
 * to true.
 */
private fun relativeDue(t: Task): Pair<String, Boolean>? {
    val due = t.dueMillis ?: return null
    // dayDiff rounds the gap between two midnights, so a day that is not exactly 86,400,000 ms
    // long, such as one with a clock change, still counts as one day.
    val diff = dayDiff(DateUtil.startOfToday(), due)
    return when {
        // Overdue tasks show their month and day instead of a relative phrase, and the true flag
        // colours the label red.
        diff < 0 -> Pair(formatMD(due), true)
        diff == 0L -> Pair("今天", false)
        diff == 1L -> Pair("明天", false)
        diff == 2L -> Pair("后天", false)
        // Due in 5 days gives "5 天后". Eight or more days falls through to the plain date.
        diff in 3..7 -> Pair("$diff 天后", false)
        else -> Pair(formatMD(due), false)
    }
}

private fun formatMD(millis: Long): String =
    SimpleDateFormat("M月d日", Locale.CHINA).format(Date(millis))

@Composable
private fun CompactTaskRow(task: Task, onClick: () -> Unit, onToggle: () -> Unit) {
    // Works out the label once per composition and reuses it below.
    val rel = relativeDue(task)
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleCheckbox(task.isCompleted, onToggle)
            Spacer(Modifier.width(6.dp))
            // Compact rows keep the title to one ellipsised line. Full rows allow two lines.
            Text(task.title, Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (rel != null) {
            // The overdue red here has the same value as QRed; other dates are grey.
            Text(
                rel.first,
                Modifier.padding(start = 21.dp, top = 1.dp),
                color = if (rel.second) Color(0xFFE5484D) else Color(0xFF9B9BA1),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun FullTaskRow(task: Task, store: TaskStore?, onClick: () -> Unit, onToggle: () -> Unit) {
    val rel = relativeDue(task)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircleCheckbox(task.isCompleted, onToggle)
        Spacer(Modifier.width(8.dp))
        Text(task.title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2)
        if (rel != null) {
            Text(rel.first, color = if (rel.second) Color(0xFFE5484D) else Color(0xFF9B9BA1), fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
        }
        // Shows which list the task belongs to, when that list can be found.
        val chip = listChip(task)
        if (chip != null) {
            Text(
                chip,
                Modifier.background(Color(0xFFF0F0F2), Capsule).padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color(0xFF9B9BA1), fontSize = 10.sp, maxLines = 1
            )
        }
    }
}

/**
 * Looks the list up in the global task store from StoreRegistry, not in the screen's own
 * TaskStore. If that store or the list is missing, no chip is shown.
 */
private fun listChip(task: Task): String? {
    if (task.isAnniversary) return null
    val lid = task.listId ?: return null
    val lists = StoreRegistry.tasks()?.taskLists ?: return null
    val list = lists.firstOrNull { it.id == lid } ?: return null
    // A blank or missing icon falls back to the clipboard emoji. take(2) counts UTF-16 chars, so a
    // single emoji outside the Basic Multilingual Plane is kept whole.
    val icon = list.icon?.takeIf { it.isNotBlank() }?.take(2) ?: "📋"
    return "$icon ${list.name}"
}
