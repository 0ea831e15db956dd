/*
 * Builds the create/edit task bottom sheet, its measured form layout, and the option lists and
 * picker sheets for priority, reminder, repeat, list, tags and due date. QuickAddSheet holds every
 * form field as a MutableState seeded from editTask, passes those states to QuickAddBoxContent,
 * and shows TaskDatePickerSheet while showDatePicker is set. quickAddSheetSubmit reads such
 * states, turns blanks into nulls and calls store.add or store.update, closing the sheet from
 * their onDone callback on success. TaskFormCard places its children through
 * TaskFormMeasurePolicy, which relies on a fixed child order. Weekly repeat rules are bit masks
 * with bit 0 for Sunday, while weekday rows and calendar columns are shown Monday first.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.Priority
import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.StoreRegistry
import com.evveza.itodo.vm.TaskStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * 新建任务，或编辑 [editTask]。关闭（取消或保存成功）时依次调用 onDismiss 与 onDone。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickAddSheet(
    session: AppSession,
    container: AppContainer,
    onDismiss: () -> Unit,
    onToast: (String) -> Unit = {},
    onDone: () -> Unit = {},
    editTask: Task? = null,
) {
    // The store is looked up once and kept for as long as the sheet is composed.
    val store = remember { StoreRegistry.tasks() }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // Every field is seeded from editTask only on first composition. remember has no key, so
    // passing a different editTask to an open sheet does not reset the form.
    val title = remember { mutableStateOf(editTask?.title ?: "") }
    val description = remember { mutableStateOf(editTask?.description ?: "") }
    val dueDate = remember { mutableStateOf(editTask?.dueDate ?: "") }
    val priority = remember { mutableStateOf(editTask?.priority ?: 0) }
    val reminderType = remember { mutableStateOf(editTask?.reminderType ?: 0) }
    val listId = remember { mutableStateOf(editTask?.listId) }
    // Tags are tracked as a set of ids; for example, an edited task with two tags starts with both
    // ids selected.
    val selectedTagIds = remember { mutableStateOf(editTask?.tags?.map { it.id }?.toSet() ?: emptySet()) }
    // The stored raw repeat value, or 0 for a new task, is mapped back to a RepeatKind.
    val repeatKind = remember { mutableStateOf(RepeatKind.from(editTask?.repeat ?: 0)) }
    val repeatWeekdays = remember { mutableStateOf(editTask?.repeatWeekdays ?: 0) }
    val activePanel = remember { mutableStateOf<PlanPanel?>(null) }
    val showDatePicker = remember { mutableStateOf(false) }
    // Cancelling and a successful save share this path, so onDone always runs right after
    // onDismiss.
    val close = { onDismiss(); onDone() }
    // 清单和标签可能在别处（如设置页）改过
    LaunchedEffect(Unit) { store.loadMetadata() }
    // The states are passed as objects, not values, so the content built from them reads and
    // writes the same fields this sheet owns.
    val content = QuickAddBoxContent(
        repeatKind, activePanel, store, focusRequester, keyboard, editTask, scope, container, onToast, close,
        title, description, dueDate, priority, reminderType, listId, selectedTagIds, repeatWeekdays, showDatePicker,
    )
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Text(
            if (editTask == null) "新任务" else "编辑任务", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        // The height cap of 620dp, together with the navigation-bar and IME paddings, keeps the
        // form above the system bar and the keyboard.
        BoxWithConstraints(Modifier.fillMaxWidth().heightIn(max = 620.dp).navigationBarsPadding().imePadding()) {
            content(this)
        }
    }
    if (showDatePicker.value) {
        // A blank dueDate is passed as null. Clearing in the picker stores an empty string, which
        // the date row then shows as 设置日期.
        TaskDatePickerSheet(dueDate.value.ifBlank { null }, {
            dueDate.value = it.orEmpty(); showDatePicker.value = false
        }) { showDatePicker.value = false }
    }
}

/**
 * 提交表单：标题为空时提示并返回；否则新建（initialTask 为 null）或更新任务，成功后关闭。
 */
internal fun quickAddSheetSubmit(
    initialTask: Task?,
    scope: CoroutineScope,
    title: State<String>,
    container: AppContainer,
    store: TaskStore,
    controller: SoftwareKeyboardController?,
    onToast: (String) -> Unit,
    onDismiss: () -> Unit,
    description: State<String>,
    dueDate: State<String>,
    priority: State<Int>,
    listId: State<String?>,
    selectedTagIds: State<Set<String>>,
    reminderType: State<Int>,
    repeatKind: State<RepeatKind>,
    repeatWeekdays: State<Int>,
) {
    // Only the trimmed title is checked and sent; an all-space title is rejected with a toast, and
    // the keyboard is left open.
    val text = title.value.trim()
    if (text.isEmpty()) {
        onToast("请输入任务标题")
        return
    }
    // The keyboard is hidden before the store call, so it is already down while the request runs.
    controller?.hide()
    // Blanks become null before the store call: a whitespace-only description, an empty due date
    // and a blank list id are all sent as null.
    val desc = description.value.trim().ifBlank { null }
    val due = dueDate.value.ifBlank { null }
    val list = listId.value?.ifBlank { null }
    val tagIds = selectedTagIds.value.toList()
    if (initialTask == null) {
        // The outcome arrives through onDone, where a non-null task means success.
        store.add(
            text, desc, due, priority.value, list, tagIds, reminderType.value, repeatKind.value.raw, repeatWeekdays.value,
            onDone = { t ->
                scope.launch {
                    if (t != null) { onToast("已添加「$text」"); onDismiss() } else onToast(store.error ?: "创建失败")
                }
            },
        )
    } else {
        // Editing sends initialTask.id with the same normalised fields as the create path.
        store.update(
            initialTask.id, text, desc, due, priority.value, list, tagIds, reminderType.value, repeatKind.value.raw,
            repeatWeekdays.value,
            onDone = { t ->
                scope.launch { if (t != null) { onToast("已保存"); onDismiss() } else onToast(store.error ?: "更新失败") }
            },
        )
    }
}

/** 到期日文案：今天 / 明天 / 昨天 / M月d日，带非零点的时刻。 */
fun quickAddDateLabel(iso: String): String {
    // A string that DateUtil cannot parse is returned unchanged and used as its own label.
    val ms = DateUtil.parse(iso) ?: return iso
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    // Relative words take priority over the calendar date; otherwise month and day are shown, with
    // +1 because Calendar.MONTH is zero-based.
    val day = when {
        DateUtil.isToday(ms) -> "今天"
        DateUtil.isTomorrow(ms) -> "明天"
        DateUtil.isYesterday(ms) -> "昨天"
        else -> "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日"
    }
    val h = cal.get(Calendar.HOUR_OF_DAY)
    val m = cal.get(Calendar.MINUTE)
    // Midnight counts as all-day, so the time is left off. For example, a 9:05 due time on a far
    // date appends " 09:05", while 0:00 shows only the day label.
    return if (h == 0 && m == 0) day else "$day %02d:%02d".format(h, m)
}

@Composable
internal fun TaskFormCard(
    title: String,
    onTitle: (String) -> Unit,
    description: String,
    onDescription: (String) -> Unit,
    dueDate: String,
    priority: Int,
    reminder: Int,
    repeat: RepeatKind,
    listId: String?,
    lists: List<TaskList>,
    tags: List<Tag>,
    selectedTags: Set<String>,
    onTagRemove: (String) -> Unit,
    activePanel: PlanPanel?,
    onPanel: (PlanPanel) -> Unit,
    repeatWeekdays: Int,
    onWeekdays: (Int) -> Unit,
    onPriority: (Int) -> Unit,
    onReminder: (Int) -> Unit,
    onRepeat: (RepeatKind) -> Unit,
    onList: (String?) -> Unit,
    onTagToggle: (String) -> Unit,
    formWidth: Dp,
    onPickDate: () -> Unit,
    focusRequester: FocusRequester,
    onSubmit: () -> Unit,
    repeatExtraPx: Int,
    modifier: Modifier = Modifier,
) {
    // The children must stay in this order (title, memo column, date row, chip row, then the
    // optional panel) because TaskFormMeasurePolicy measures them by index.
    Layout(
        modifier = modifier.width(formWidth),
        measurePolicy = TaskFormMeasurePolicy(repeatExtraPx),
        content = {
            OutlinedTextField(
                value = title, onValueChange = onTitle,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                placeholder = { Text("准备做什么？") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                shape = RoundedCornerShape(12.dp),
            )
            Column(Modifier.padding(top = 8.dp)) {
                // weight(1f) makes the description fill the exact height the policy gives this
                // column, less whatever the tag chips take.
                OutlinedTextField(
                    value = description, onValueChange = onDescription,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    placeholder = { Text("描述") },
                    shape = RoundedCornerShape(12.dp),
                )
                // Only selected ids that still match an entry in tags are shown, in the order of
                // tags; tapping a chip calls onTagRemove with that id.
                val chosen = tags.filter { it.id in selectedTags }
                if (chosen.isNotEmpty()) {
                    Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        chosen.forEach { tag ->
                            Row(
                                Modifier.clip(CircleShape).background(tagColor(tag).copy(alpha = 0.12f))
                                    .clickable { onTagRemove(tag.id) }.padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("#${tag.name}", color = tagColor(tag), fontSize = 13.sp)
                                Icon(Icons.Rounded.Close, contentDescription = "移除标签", tint = tagColor(tag), modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onPickDate).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.CalendarToday, contentDescription = null, tint = Neon, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    if (dueDate.isBlank()) "设置日期" else quickAddDateLabel(dueDate),
                    color = if (dueDate.isBlank()) Color(0xFF9B9BA1) else Neon, fontSize = 14.sp,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PlanChip(PlanPanel.PRIORITY, "优先级 ${Priority.from(priority).label}", priority != 0, activePanel, onPanel)
                    PlanChip(PlanPanel.REMINDER, ReminderType.from(reminder).label, reminder != 0, activePanel, onPanel)
                    PlanChip(PlanPanel.REPEAT, repeatLabel(repeat, repeatWeekdays), repeat != RepeatKind.NONE, activePanel, onPanel)
                    // A listId not found in lists still shows the 收件箱 label, but the chip is
                    // marked as set because the id is non-null.
                    PlanChip(PlanPanel.LIST, lists.firstOrNull { it.id == listId }?.name ?: "收件箱", listId != null, activePanel, onPanel)
                    PlanChip(PlanPanel.TAGS, "标签", selectedTags.isNotEmpty(), activePanel, onPanel)
                }
                IconButton(onClick = onSubmit) {
                    Box(Modifier.size(34.dp).clip(CircleShape).background(Neon), contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.ArrowUpward, contentDescription = "提交", tint = Color.White)
                    }
                }
            }
            if (activePanel != null) {
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    PlanPanelOptions(
                        activePanel, priority, reminder, repeat, listId, lists, tags, selectedTags,
                        onPriority, onReminder, onRepeat, onList, onTagToggle,
                    )
                }
            }
        },
    )
}

@Composable
private fun PlanChip(panel: PlanPanel, label: String, set: Boolean, activePanel: PlanPanel?, onPanel: (PlanPanel) -> Unit) {
    Text(
        label, color = if (set || activePanel == panel) Neon else Color(0xFF6B6B70), fontSize = 13.sp,
        modifier = Modifier.clip(CircleShape)
            .background(if (activePanel == panel) Neon.copy(alpha = 0.12f) else Color(0xFFF0F0F2))
            .clickable { onPanel(panel) }.padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** 重复规则文案；自定义时列出所选星期。 */
internal fun repeatLabel(kind: RepeatKind, weekdays: Int): String {
    // Non-custom kinds and an empty mask fall back to the kind's own label.
    if (kind != RepeatKind.WEEKLY_CUSTOM || weekdays == 0) return kind.label
    // Indices are walked Monday first; for example, mask 10 (bits 1 and 3) gives 每周一、三.
    return "每周" + WeekdayNames.indices.filter { weekdays and weekdayBit(it) != 0 }.joinToString("、") { WeekdayNames[it] }
}

/** 周一在前；掩码第 0 位为周日（1 = Sunday）。 */
private val WeekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Maps a Monday-first index to a Sunday-first bit: index 0 (一) gives 1 shl 1 = 2, and index 6 (日)
 * gives (6+1)%7 = 0, so the bit value is 1.
 */
private fun weekdayBit(index: Int): Int = 1 shl ((index + 1) % 7)

/** 自定义每周重复：点一下切换该星期。onToggleDay 收到该星期的掩码位。 */
@Composable
internal fun RepeatWeekdaysCard(weekdays: Int, onToggleDay: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        WeekdayNames.forEachIndexed { i, name ->
            val on = weekdays and weekdayBit(i) != 0
            // onToggleDay receives the single bit, not the new mask; the caller combines it, as
            // RepeatPickerSheet does with xor.
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(if (on) Neon else Color(0xFFF0F0F2))
                    .clickable { onToggleDay(weekdayBit(i)) },
                contentAlignment = Alignment.Center,
            ) { Text(name, color = if (on) Color.White else Ink, fontSize = 14.sp) }
        }
    }
}

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit, leading: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) { leading(); Spacer(Modifier.width(10.dp)) }
        Text(label, color = Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Rounded.Check, contentDescription = "已选中", tint = Neon, modifier = Modifier.size(18.dp))
    }
}

/**
 * Priorities are listed in reverse entry order and matched against current by raw value.
 */
@Composable
private fun PriorityOptions(current: Int, onSelect: (Int) -> Unit) =
    Priority.entries.reversed().forEach { OptionRow(it.label + "优先级", it.raw == current, { onSelect(it.raw) }) }

@Composable
private fun ReminderOptions(current: Int, onSelect: (Int) -> Unit) =
    ReminderType.entries.forEach { OptionRow(it.label, it.raw == current, { onSelect(it.raw) }) }

/**
 * Repeat options are matched by enum value rather than by raw number.
 */
@Composable
private fun RepeatOptions(kind: RepeatKind, onSelect: (RepeatKind) -> Unit) =
    RepeatKind.entries.forEach { OptionRow(it.label, it == kind, { onSelect(it) }) }

@Composable
private fun ListOptions(lists: List<TaskList>, selectedId: String?, onSelect: (String?) -> Unit) {
    // A null id stands for the inbox, which is always offered first.
    OptionRow("收件箱", selectedId == null, { onSelect(null) })
    lists.forEach { list ->
        OptionRow(list.name, list.id == selectedId, { onSelect(list.id) }) { EmojiIcon(list.icon, list.name, 18) }
    }
}

@Composable
private fun TagOptions(tags: List<Tag>, selectedIds: Set<String>, onToggle: (String) -> Unit) {
    // The empty-state text takes the place of rows only when tags is empty.
    if (tags.isEmpty()) Text("暂无标签", color = Color(0xFF9B9BA1), fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
    tags.forEach { tag -> OptionRow("#${tag.name}", tag.id in selectedIds, { onToggle(tag.id) }) }
}

/** 快速添加里展开的属性面板内容。 */
@Composable
internal fun PlanPanelOptions(
    panel: PlanPanel,
    priority: Int,
    reminder: Int,
    repeat: RepeatKind,
    listId: String?,
    lists: List<TaskList>,
    tags: List<Tag>,
    selectedTags: Set<String>,
    onPriority: (Int) -> Unit,
    onReminder: (Int) -> Unit,
    onRepeat: (RepeatKind) -> Unit,
    onList: (String?) -> Unit,
    onTagToggle: (String) -> Unit,
) {
    // Only the callback that belongs to the open panel is wired into its option list; the others
    // go unused for that panel.
    when (panel) {
        PlanPanel.PRIORITY -> PriorityOptions(priority, onPriority)
        PlanPanel.REMINDER -> ReminderOptions(reminder, onReminder)
        PlanPanel.REPEAT -> RepeatOptions(repeat, onRepeat)
        PlanPanel.LIST -> ListOptions(lists, listId, onList)
        PlanPanel.TAGS -> TagOptions(tags, selectedTags, onTagToggle)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The column scrolls, so long option lists still fit inside the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().verticalScroll(rememberScrollState()),
        ) {
            Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            content()
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
fun ListPickerSheet(lists: List<TaskList>, selectedId: String?, onSelect: (String?) -> Unit, onDismiss: () -> Unit) =
    PickerSheet("清单", onDismiss) { ListOptions(lists, selectedId, onSelect) }

@Composable
fun PriorityPickerSheet(current: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) =
    PickerSheet("优先级", onDismiss) { PriorityOptions(current, onSelect) }

@Composable
fun ReminderPickerSheet(current: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) =
    PickerSheet("提醒", onDismiss) { ReminderOptions(current, onSelect) }

/** 选择重复规则；星期随点随存，选定规则才关闭。 */
@Composable
fun RepeatPickerSheet(
    kind: RepeatKind,
    weekdays: Int,
    onWeekdays: (Int) -> Unit,
    onSelect: (RepeatKind) -> Unit,
    onDismiss: () -> Unit,
) = PickerSheet("重复", onDismiss) {
    // The weekday card is shown whichever kind is selected. This sheet never closes itself, so
    // closing is left to the caller's onSelect or onDismiss.
    RepeatOptions(kind, onSelect)
    Text("自定义星期", color = Color(0xFF6B6B70), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
    // Each tap xors the tapped bit into the current mask; for example, mask 2 with Monday tapped
    // again becomes 0.
    RepeatWeekdaysCard(weekdays, { day -> onWeekdays(weekdays xor day) })
}

/** 选择到期日（全天，当日 0 点）；可清除。 */
@Composable
fun TaskDatePickerSheet(current: String?, onSelect: (String?) -> Unit, onDismiss: () -> Unit) {
    // When parse returns null, no day is highlighted and the grid opens on the current month.
    val selected = DateUtil.parse(current)
    // month is seeded once; the arrows then change it locally without touching the selection.
    var month by remember { mutableStateOf(selected?.let { monthsFromNow(it) } ?: 0) }
    PickerSheet("到期日", onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { onSelect(DateUtil.isoString(DateUtil.startOfToday())) }) { Text("今天") }
            TextButton(onClick = { onSelect(DateUtil.isoString(DateUtil.addDays(System.currentTimeMillis(), 1))) }) { Text("明天") }
            TextButton(onClick = { onSelect(null) }) { Text("不设置") }
        }
        // -1L is passed when nothing is selected. Picking a day passes that day's millis from the
        // grid to isoString.
        MonthGrid(month, selected ?: -1L, { month = it }) { onSelect(DateUtil.isoString(it)) }
    }
}

private fun monthsFromNow(millis: Long): Int {
    val now = Calendar.getInstance()
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    // Months are counted across years with zero-based months; for example, February of next year
    // seen from November gives 12 + 1 - 10 = 3.
    return (c.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - now.get(Calendar.MONTH)
}

/**
 * 月历网格（周一在前）：monthOffset 为相对本月的月数，selected 当天高亮；
 * 翻月通过 onMonthChange 交给调用方，点日期回调当日 0 点。
 */
@Composable
fun MonthGrid(monthOffset: Int, selected: Long, onMonthChange: (Int) -> Unit, onPick: (Long) -> Unit) {
    // Recomputed only when monthOffset changes: it starts from today's midnight, moves to the 1st,
    // then shifts by monthOffset months, so first is always the 1st of the shown month.
    val first = remember(monthOffset) {
        Calendar.getInstance().apply {
            timeInMillis = DateUtil.startOfToday()
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, monthOffset)
        }
    }
    // Converts Calendar's Sunday=1 to Saturday=7 into the number of Monday-first blank cells:
    // Monday (2) gives 0, and Sunday (1) gives 6.
    val lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onMonthChange(monthOffset - 1) }) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, contentDescription = "上个月")
            }
            Text(
                "${first.get(Calendar.YEAR)}年${first.get(Calendar.MONTH) + 1}月", color = Ink, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { onMonthChange(monthOffset + 1) }) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = "下个月")
            }
        }
        Row {
            WeekdayNames.forEach {
                Text(it, color = Color(0xFF9B9BA1), fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // The row count is the ceiling of (lead + days) / 7; for example, lead 6 with 31 days
        // needs (6+31+6)/7 = 6 rows.
        for (week in 0 until (lead + days + 6) / 7) {
            Row {
                for (col in 0..6) {
                    // d is this cell's day of the month, and cells before the 1st or after the
                    // last day stay empty; for example, with lead 2, row 0 column 2 holds the 1st.
                    val d = week * 7 + col - lead + 1
                    Box(Modifier.weight(1f).height(38.dp), contentAlignment = Alignment.Center) {
                        if (d in 1..days) {
                            val ms = DateUtil.addDays(first.timeInMillis, d - 1)
                            val isSelected = DateUtil.isSameDay(ms, selected)
                            Box(
                                Modifier.size(34.dp).clip(CircleShape).background(if (isSelected) Neon else Color.Transparent)
                                    .clickable { onPick(ms) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "$d", fontSize = 14.sp,
                                    color = when {
                                        isSelected -> Color.White
                                        // The selected day takes priority over today's highlight,
                                        // so today shows white text on Neon when it is also
                                        // selected.
                                        DateUtil.isToday(ms) -> Neon
                                        else -> Ink
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Measures the children of TaskFormCard by index, reserving repeatExtraPx of height for an
 * expanded repeat section. It takes the full maximum width, so it needs a bounded width, which
 * width(formWidth) supplies.
 */
private class TaskFormMeasurePolicy(private val repeatExtraPx: Int) : MeasurePolicy {
    /**
     * Expects children ordered title, memo row, time, metadata, then an optional repeat section.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight

        // Title, time and metadata are measured first at their natural heights, so the memo row
        // can be sized from what remains.
        val titleP  = measurables[0].measure(Constraints(maxWidth = w))
        val timeP   = measurables[2].measure(Constraints(maxWidth = w))
        val metaP   = measurables[3].measure(Constraints(maxWidth = w))

        // The memo row takes the remaining height, reduced by the expanded repeat section,
        // clamped between 100dp and 320dp.
        val fixedH = titleP.height + timeP.height + metaP.height + repeatExtraPx
        // At density 1, h = 900 and fixedH = 300 give 592, clamped to 320; an unbounded height
        // also yields 320.
        val memoH = (h - fixedH - 8.dp.roundToPx()).coerceIn(100.dp.roundToPx(), 320.dp.roundToPx())
        
        // Measured last because its height depends on the other rows; width and height are both
        // exact.
        val rowP    = measurables[1].measure(Constraints(w, w, memoH, memoH))
        // The fifth child is optional; getOrNull yields null when no panel is open.
        val repeatP = measurables.getOrNull(4)?.measure(Constraints(maxWidth = w))

        // Repeat is excluded here; repeatExtraPx already shrank the memo row to leave it room.
        val height = (titleP.height + rowP.height + timeP.height + metaP.height).coerceAtMost(h)
        return layout(w, height) {
            // Title, memo and time are stacked from the top with no gaps between them.
            titleP.placeRelative(0, 0)
            rowP.placeRelative(0, titleP.height)
            timeP.placeRelative(0, titleP.height + rowP.height)

            // Metadata sits at the bottom edge
            val metaY = height - metaP.height
            metaP.placeRelative(0, metaY)
            
            if (repeatP != null) {
                // Place repeat just above the bottom metadata area
                repeatP.placeRelative(0, metaY - repeatP.height - 4.dp.roundToPx())
            }
        }
    }
}
