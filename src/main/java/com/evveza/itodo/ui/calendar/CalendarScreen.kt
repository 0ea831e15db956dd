/*
 * Shows the task calendar in four switchable views (week, month, year and day) beneath a top bar
 * that holds a view picker, a period title and a style toggle. All navigation state lives here in
 * remembered values: the displayed month, the selected date, the week offset, the day-picker state
 * and the return-to-year flag. Child views receive these values plus callbacks that write them
 * back. Tasks come from a CalendarStore that loads on entry, reloads on each task refresh tick and
 * reloads again when the edit sheet closes. Two style flags are read once from preferences and
 * written back after each change, while a day sheet and an edit sheet can open over the views.
 */
package com.evveza.itodo.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.tasks.QuickAddSheet
import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.StoreRegistry
import kotlinx.coroutines.flow.first

/**
 * The children only render and report events through the callbacks; every change of view, date or
 * offset is written to the state below, so this function stays the single owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    session: AppSession,
    container: AppContainer,
    onToast: (String) -> Unit
) {
    // The remember call has no keys, so one store instance lives for as long as this screen stays
    // in composition.
    val store = remember { CalendarStore(container) }
    // The screen opens in month view, and the menu switches it to the other modes.
    var viewMode by remember { mutableStateOf(CalendarViewMode.MONTH) }
    // 月视图标题行的返回：是否从年视图进来（仅用于“返回上一级=回年”）
    var cameFromYear by remember { mutableStateOf(false) }

    // 锚点（均取自“当前时刻”）
    var displayedMonth by remember { mutableStateOf(monthAnchor(System.currentTimeMillis())) }
    // The week, month and day views all share one selected date, so a pick made in one view
    // carries over when switching to another.
    var selectedDate by remember { mutableStateOf(DateUtil.startOfToday()) }
    // This counts weeks relative to the current week, so 0 is this week and -1 is last week; both
    // the week views and the title read it through weekDates.
    var weekOffset by remember { mutableIntStateOf(0) }
    // 月样式：true=日程列表，false=图标月历（默认）；周样式：true=滴答式 7 天网格，false=侧边时间轴（默认）；
    // 均持久化到偏好设置，首个异步值到来前沿用默认
    var monthListStyle by remember { mutableStateOf(false) }
    // Each style flag applies only to its own view mode, and the single toggle button picks
    // between them by mode.
    var weekGridStyle by remember { mutableStateOf(false) }
    // This gate stays false until both saved flags have been read, which keeps the write effect
    // below from running on the defaults.
    var stylesLoaded by remember { mutableStateOf(false) }
    // Both flows are read with first(), so each is read once and later outside changes are not
    // followed. The flag is set only after both values arrive.
    LaunchedEffect(Unit) {
        // If the stored pair is (true, false), the key change restarts the write effect, which
        // then writes the same values back. If the stored pair is (false, false), the keys never
        // change and nothing is written.
        monthListStyle = container.prefs.calendarMonthListFlow.first()
        weekGridStyle = container.prefs.calendarWeekGridFlow.first()
        stylesLoaded = true
    }
    // Writes only once the saved styles are read, so the defaults never overwrite them; every
    // change rewrites both preferences together rather than only the one that changed.
    LaunchedEffect(monthListStyle, weekGridStyle) {
        if (!stylesLoaded) return@LaunchedEffect
        container.prefs.setCalendarMonthList(monthListStyle)
        container.prefs.setCalendarWeekGrid(weekGridStyle)
    }
    // 日视图专属状态：日期选择器是否展开、其月份距当前的偏移
    var dayPickerOpen by remember { mutableStateOf(false) }
    // This holds the picker's month as an offset from the current month, not as a date. It is
    // recomputed each time the picker is toggled.
    var dayPickerMonth by remember { mutableIntStateOf(0) }

    // 加载日历任务
    LaunchedEffect(Unit) { store.load() }
    // collect suspends for the whole time the screen is shown, so the store reloads on every tick.
    // If StoreRegistry.tasks() returns null, the safe calls end the effect and no reload ever
    // happens.
    LaunchedEffect(Unit) {
        // 任务被改（勾选/编辑/改期等）→ 重载日历，避免打开时仍是旧状态
        StoreRegistry.tasks()?.refreshTick?.collect { store.load() }
    }

    // Null means no sheet is shown. Only the icon month grid sets this, through onDayClick.
    var daySheetDay by remember { mutableStateOf<Long?>(null) } // 月视图点某天弹出当日列表
    // 点任务 → 弹出编辑抽屉
    var editTask by remember { mutableStateOf<Task?>(null) }

    // The layout is the top bar first, then a box that fills the remaining height with the active
    // view or a status message.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶栏布局：最左=视图选择，中间=标题，最右=样式切换。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 查看选择器浮层是否打开
            var menuOpen by remember { mutableStateOf(false) }
            // “视图选择”统一在最左侧
            Row(
                modifier = Modifier.glassPanel(null, CircleShape),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back chevron replaces the view picker only in month view entered from the
                // year grid. Tapping it returns to year view and clears the flag.
                if (viewMode == CalendarViewMode.MONTH && cameFromYear) {
                    // 从年视图进入月视图时，左上角退回年视图
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clickable { viewMode = CalendarViewMode.YEAR; cameFromYear = false },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.ChevronLeft,
                            contentDescription = "返回年视图",
                            modifier = Modifier.size(24.dp),
                            tint = Ink
                        )
                    }
                } else {
                    // 默认只显示图标，点击图标后在下拉中选择 周/月/年/日 视图。
                    Box {
                        // The 48dp box is the touch target; the 24dp icon inside it is only
                        // decoration.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clickable { menuOpen = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.FilterList,
                                contentDescription = "切换视图",
                                modifier = Modifier.size(24.dp),
                                tint = Ink
                            )
                        }
                        // The menu sits inside the same Box as its trigger, so it drops down from
                        // the icon.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false }
                        ) {
                            // Menu order follows the declaration order of the enum entries, and
                            // the active mode is shown bold. Choosing WEEK, YEAR or DAY clears
                            // cameFromYear, while choosing MONTH leaves it as it is.
                            CalendarViewMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            mode.title,
                                            color = Ink,
                                            fontSize = 13.sp,
                                            fontWeight = if (viewMode == mode) FontWeight.Bold else FontWeight.Medium
                                        )
                                    },
                                    onClick = {
                                        viewMode = mode
                                        // 切换入口（非从年钻入）切换层级时清掉标记
                                        if (mode != CalendarViewMode.MONTH) cameFromYear = false
                                        menuOpen = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
            // With equal weights on both spacers, the title sits midway in the space left between
            // the two side clusters. The right button appears only in week and month views, so the
            // title shifts slightly in the other views.
            Spacer(Modifier.weight(1f))
            // 标题：周视图当前时间段、月视图月份、年视图年份、日视图日期
            Text(
                periodTitle(viewMode, displayedMonth, selectedDate, weekOffset),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The today badge appears only in day view, when the selected date is today.
            if (viewMode == CalendarViewMode.DAY && DateUtil.isToday(selectedDate)) {
                Spacer(Modifier.padding(2.dp))
                Text("今天", color = Neon, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.weight(1f))
            // 周样式切换钮（仅周视图）：时间轴 ⇄ 7 天网格；月样式切换钮（仅月视图）：日程列表 ⇄ 图标月历
            if (viewMode == CalendarViewMode.WEEK || viewMode == CalendarViewMode.MONTH) {
                // One button serves both views and flips only the flag of the current mode. Each
                // flip changes a key of the write effect, which then saves both flags.
                Box(
                    modifier = Modifier.size(48.dp).glassPanel(null, CircleShape)
                        .clickable {
                            if (viewMode == CalendarViewMode.WEEK) weekGridStyle = !weekGridStyle
                            else monthListStyle = !monthListStyle
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Since the outer if lets in only WEEK or MONTH, the else branch here always
                    // means month.
                    when (viewMode) {
                        // The icon shows the style the tap will switch to: the grid icon while the
                        // timeline is active, and the list icon while the grid is active.
                        CalendarViewMode.WEEK -> Icon(
                            imageVector = if (weekGridStyle) Icons.AutoMirrored.Rounded.List else Icons.Rounded.GridView,
                            contentDescription = "切换周样式",
                            modifier = Modifier.size(24.dp),
                            tint = Ink
                        )
                        else -> Icon(
                            imageVector = if (monthListStyle) Icons.Rounded.CalendarMonth else Icons.AutoMirrored.Rounded.List,
                            contentDescription = "切换月样式",
                            modifier = Modifier.size(24.dp),
                            tint = Ink
                        )
                    }
                }
            }
        }

        // Loading and error messages take the whole area only while the store has no tasks.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // On a reload with tasks already present, the old tasks stay visible instead of a
                // spinner.
                store.isLoading && store.tasks.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Neon)
                    }
                }
                // If a reload fails while tasks are present, the stale tasks stay on screen and
                // the error is not shown.
                store.error != null && store.tasks.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("无法加载日历：${store.error}", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                    }
                }
                else -> when (viewMode) {
                    // The list style opens tasks and toggles them directly. The grid style instead
                    // opens the day sheet through onDayClick, which also moves the selected date.
                    CalendarViewMode.MONTH -> if (monthListStyle) MonthListStyleView(
                        store, displayedMonth, selectedDate,
                        onSelectedChange = { selectedDate = it },
                        onMonthChange = { displayedMonth = it },
                        onTaskClick = { editTask = it },
                        onToggle = { store.toggle(it) }
                    ) else MonthGridView(
                        store, displayedMonth, selectedDate,
                        onSelectedChange = { selectedDate = it },
                        onMonthChange = { displayedMonth = it },
                        onDayClick = {
                            selectedDate = it
                            daySheetDay = it
                        }
                    )
                    // The two week styles get the same inputs and callbacks and differ only in
                    // layout.
                    CalendarViewMode.WEEK -> if (weekGridStyle) WeekGridView(
                        store, weekOffset, selectedDate,
                        onWeekOffset = { weekOffset = it },
                        onSelectedChange = { selectedDate = it },
                        onTaskClick = { editTask = it }
                    ) else WeekTimelineView(
                        store, weekOffset, selectedDate,
                        onWeekOffset = { weekOffset = it },
                        onSelectedChange = { selectedDate = it },
                        onTaskClick = { editTask = it }
                    )
                    // The picker offset is measured from now to the selected date, so the picker
                    // opens on the month being viewed.
                    CalendarViewMode.DAY -> DayTimelineView(
                        store, selectedDate, dayPickerOpen, dayPickerMonth,
                        onTogglePicker = {
                            // 以当前时刻为基准重算偏移，并切换日期选择器的展开状态
                            dayPickerMonth = monthDiff(System.currentTimeMillis(), selectedDate)
                            dayPickerOpen = !dayPickerOpen
                        },
                        onPickDate = {
                            selectedDate = it
                            dayPickerOpen = false
                        },
                        onSelectedChange = { selectedDate = it },
                        onTaskClick = { editTask = it },
                        onToggle = { store.toggle(it) }
                    )
                    // Picking a day points the month anchor at that day's month and marks
                    // cameFromYear, so the month view opens there with a chevron back to the year
                    // view.
                    CalendarViewMode.YEAR -> YearView(
                        store, displayedMonth,
                        onMonthChange = { displayedMonth = it },
                        onPickDay = {
                            selectedDate = it
                            displayedMonth = monthAnchor(it)
                            cameFromYear = true
                            viewMode = CalendarViewMode.MONTH
                        }
                    )
                }
            }
        }
    }

    // 月视图点选某天 → 弹出当日任务
    daySheetDay?.let { startMs ->
        ModalBottomSheet(
            onDismissRequest = { daySheetDay = null },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // The day's tasks are filtered from store.tasks on each recomposition, so toggles and
            // reloads show up while the sheet is open. Tapping a task opens the edit sheet without
            // closing this one.
            DayTasksPanel(
                date = startMs,
                tasks = dayTasks(store.tasks, startMs),
                onToggle = { store.toggle(it) },
                onTaskClick = { t -> editTask = t }
            )
        }
    }

    // 任务编辑抽屉：点任务打开（与任务清单共用 QuickAddSheet），关闭后重载日历
    editTask?.let { t ->
        QuickAddSheet(
            session = session,
            container = container,
            onDismiss = {
                editTask = null
                store.load()
            },
            onToast = onToast,
            editTask = t
        )
    }
}

// 各层级的日期标题
private fun periodTitle(mode: CalendarViewMode, displayedMonth: Long, selectedDate: Long, weekOffset: Int): String =
    when (mode) {
        // The week title comes from the same weekDates(weekOffset) calculation the week views
        // depend on.
        CalendarViewMode.WEEK -> weekRangeText(weekDates(weekOffset))
        // The month and year titles both come from the displayedMonth anchor, so the year shown
        // follows whatever month the year view last set.
        CalendarViewMode.MONTH -> format("yyyy年M月", displayedMonth)
        // The day title uses selectedDate, the same value that drives the today badge in the top
        // bar.
        CalendarViewMode.DAY -> dayTitle(selectedDate)
        CalendarViewMode.YEAR -> format("yyyy年", displayedMonth)
    }
