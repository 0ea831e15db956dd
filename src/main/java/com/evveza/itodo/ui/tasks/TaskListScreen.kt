/*
 * Renders the task list screen: a header with a view switcher and a sort menu, a lazy list of
 * tasks grouped by due date, and the sheets and dialog for editing, details, delete confirmation
 * and list or tag management. Tasks come from the shared TaskStore. taskListItems sorts them by
 * the chosen option and splits them into header and task items, and the LazyColumn renders those
 * items through TaskListItemContent. Rows write to screen-level MutableState holders for the
 * revealed row and the task being edited, deleted or viewed, and the tail of TaskListScreen shows
 * the matching sheet or dialog for any non-null holder. The sort choice is restored from
 * container.prefs on the first launch of the screen effect and saved in a coroutine whenever the
 * user picks a new one.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.Priority
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskScope
import com.evveza.itodo.data.model.dueLabel
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.data.model.isOverdue
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.CardWhite
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.ui.theme.OverdueRed
import com.evveza.itodo.ui.theme.PriorityHigh
import com.evveza.itodo.ui.theme.PriorityLow
import com.evveza.itodo.ui.theme.PriorityMedium
import com.evveza.itodo.vm.StoreRegistry
import com.evveza.itodo.vm.TaskStore
import kotlinx.coroutines.launch

/** 智能视图：任务箱 / 今天 / 明天 / 未来 7 天 / 已完成 / 已逾期。 */
private val SmartViews = listOf(
    SmartView(TaskScope.INBOX, Icons.Rounded.Inbox),
    SmartView(TaskScope.TODAY, Icons.Rounded.Today),
    SmartView(TaskScope.TOMORROW, Icons.Rounded.WbSunny),
    SmartView(TaskScope.NEXT7DAYS, Icons.Rounded.DateRange),
    SmartView(TaskScope.COMPLETED, Icons.Rounded.CheckCircle),
    SmartView(TaskScope.OVERDUE, Icons.Rounded.ErrorOutline),
)

/**
 * Composes the whole screen. All transient UI state is remembered here, so an open dialog or sheet
 * is not affected when the list recomposes or re-sorts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskListScreen(session: AppSession, container: AppContainer, onToast: (String) -> Unit) {
    // Obtained once and kept across recompositions. The same store instance feeds the header, the
    // list rows and every sheet opened from this screen.
    val store = remember { StoreRegistry.tasks() }
    val scope = rememberCoroutineScope()
    // Held as a MutableState object rather than a delegated var because it is passed to
    // SortOptionCheckIcon and read as a key of the item computation below.
    val sortOption = remember { mutableStateOf(TaskSortOption.DEFAULT) }
    // At most one row shows its swipe actions at a time, and null means none does. Every row
    // compares its own task id against this value.
    val revealedTaskId = remember { mutableStateOf<String?>(null) }
    // A non-null value in this holder, or in the next two, opens the edit sheet, the delete dialog
    // or the detail sheet. Clearing it closes that surface again.
    val editTask = remember { mutableStateOf<Task?>(null) }
    val deleteTask = remember { mutableStateOf<Task?>(null) }
    val detailTask = remember { mutableStateOf<Task?>(null) }
    var viewMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    // "lists" / "tags"：打开对应的管理面板
    var manager by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition. Until the saved
    // preference arrives, the list is ordered with DEFAULT, so the first frames can briefly show
    // the unsorted order.
    LaunchedEffect(Unit) {
        if (!store.metadataLoaded) store.loadMetadata()
        sortOption.value = TaskSortOption.from(container.prefs.loadTaskListSort())
    }
    // Relaunches only when the error value changes. The same error repeated without passing
    // through null in between is therefore reported once.
    LaunchedEffect(store.error) { store.error?.let(onToast) }
    // 打开视图菜单或管理面板时刷新清单与标签（含任务数）
    LaunchedEffect(viewMenu, manager) { if (viewMenu || manager != null) store.loadMetadata() }

    // Recomputed only when the store's task list or the sort option changes, because remember
    // compares its keys by equality.
    val items = remember(store.tasks, sortOption.value) { taskListItems(store.tasks, sortOption.value) }
    // A selected list wins, then a selected tag shown with a leading '#', then the smart scope's
    // title. For example, with no list selected and tag "work" selected, the title is "#work".
    val title = store.selectedList?.name ?: store.selectedTag?.let { "#${it.name}" } ?: store.scope.title

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // Opening the menu also sets viewMenu, which starts the metadata refresh effect,
                // so list and tag counts are reloaded every time the menu opens.
                Row(Modifier.clickable { viewMenu = true }, verticalAlignment = Alignment.CenterVertically) {
                    Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Rounded.ExpandMore, contentDescription = "切换视图")
                }
                DropdownMenu(expanded = viewMenu, onDismissRequest = { viewMenu = false }) {
                    // A smart view is marked as selected only when neither a list nor a tag filter
                    // is active and its scope equals the store's scope.
                    val noSelection = store.selectedList == null && store.selectedTag == null
                    // Picking a smart view passes the scope's raw value to the store, which
                    // decides how that clears any list or tag selection.
                    SmartViews.forEach { view ->
                        DropdownMenuItem(
                            text = { TaskScopeTitle(view) },
                            onClick = { viewMenu = false; store.selectSmartView(view.scope.raw) },
                            leadingIcon = { TaskScopeIcon(view) },
                            trailingIcon = { ScopeSelectedCheck(noSelection && store.scope == view.scope) },
                        )
                    }
                    // The divider appears only when the list section has entries, so an empty
                    // section does not leave two dividers stacked together.
                    if (store.taskLists.isNotEmpty()) HorizontalDivider()
                    store.taskLists.forEach { list ->
                        DropdownMenuItem(
                            text = { RowLabelText(list.name) },
                            onClick = { viewMenu = false; store.selectList(list) },
                            leadingIcon = { EmojiIcon(list.icon, list.name, 18) },
                            trailingIcon = { RowSelectedCheck(store.selectedList?.id == list.id) },
                        )
                    }
                    if (store.tags.isNotEmpty()) HorizontalDivider()
                    store.tags.forEach { tag ->
                        DropdownMenuItem(
                            text = { TagNameText(tag) },
                            onClick = { viewMenu = false; store.selectTag(tag) },
                            leadingIcon = { TagIcon(tag) },
                            trailingIcon = { TagSelectedCheck(store.selectedTag?.id == tag.id) },
                        )
                    }
                    HorizontalDivider()
                    // The strings "lists" and "tags" are the only values read by the manager
                    // sheet. Any value other than "lists" opens the tag manager.
                    DropdownMenuItem(text = { RowLabelText("管理清单") }, onClick = { viewMenu = false; manager = "lists" })
                    DropdownMenuItem(text = { RowLabelText("管理标签") }, onClick = { viewMenu = false; manager = "tags" })
                }
            }
            Spacer(Modifier.weight(1f))
            Box {
                IconButton(onClick = { sortMenu = true }) {
                    Icon(Icons.AutoMirrored.Rounded.Sort, contentDescription = "排序")
                }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    // Choosing an option updates the state at once, so the list re-sorts through
                    // the remember key before the background save finishes.
                    TaskSortOption.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { SortOptionTitle(option) },
                            onClick = {
                                sortMenu = false
                                sortOption.value = option
                                scope.launch { saveTaskSort(container, option) }
                            },
                            leadingIcon = { SortOptionIcon(option) },
                            trailingIcon = { SortOptionCheckIcon(option, sortOption) },
                        )
                    }
                }
            }
        }
        // Read here, not in the lazy content: the store writes isLoading from the IO thread, and
        // a change in the middle of a measure pass would change the item count under it.
        val showEmpty = items.isEmpty() && !store.isLoading
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp),
        ) {
            if (showEmpty) item(key = "empty") { EmptyStateItem(store) }
            // Key and content-type lambdas capture the current items list. A header's key looks
            // like "h0_已逾期" and a task's key is its id. Every content type is null, so all items
            // share one reuse pool.
            items(
                items.size,
                key = ItemKeyLambda({ it.key }, items),
                contentType = ItemContentTypeLambda(NullContentType, items),
            ) { index ->
                TaskListItemContent(index, items, revealedTaskId, editTask, deleteTask, detailTask, store)
            }
        }
    }

    // Editing reuses the quick-add sheet with the chosen task passed in. Dismissing the sheet
    // clears the holder, which closes it.
    editTask.value?.let { t ->
        QuickAddSheet(session, container, onDismiss = { editTask.value = null }, onToast = onToast, editTask = t)
    }
    detailTask.value?.let { t ->
        // 重新加载后跟随最新数据；任务离开当前视图（如已完成）时保留最后一次的内容
        val latest = store.tasks.find { it.id == t.id } ?: t
        // Runs after a successful composition and stores the newest copy. If the task later leaves
        // store.tasks, the fallback is this latest copy rather than the one first tapped.
        SideEffect { detailTask.value = latest }
        TaskDetailSheet(latest, container, store, { detailTask.value = null }, onToast)
    }
    // The store deletes by id only after confirmation. The dialog closes immediately, without
    // waiting for the deletion to finish.
    deleteTask.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteTask.value = null },
            title = { Text("删除任务") },
            text = { Text("确定删除「${t.title}」吗？") },
            confirmButton = {
                TextButton(onClick = { store.delete(t.id); deleteTask.value = null }) { Text("删除", color = OverdueRed) }
            },
            dismissButton = { TextButton(onClick = { deleteTask.value = null }) { Text("取消") } },
        )
    }
    // The bottom sheet stays open while manager is non-null. Dismissing it sets manager to null,
    // and the effect keyed on manager then refreshes metadata only while a panel is still open.
    manager?.let { key ->
        ModalBottomSheet(onDismissRequest = { manager = null }, containerColor = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding()) {
                if (key == "lists") ListManagerSheet(container, store, onToast) else TagManagerSheet(container, store, onToast)
            }
        }
    }
}

/** 按排序方式排列后按到期日分组：已逾期在前，无日期在后；组内保持排序结果。 */
private fun taskListItems(tasks: List<Task>, sort: TaskSortOption): List<TaskListItem> {
    // DEFAULT keeps the store's order. PRIORITY puts higher numbers first. DUE_DATE sends tasks
    // without a due time to the end through Long.MAX_VALUE. The sorts are stable, so ties keep the
    // store's order.
    val sorted = when (sort) {
        TaskSortOption.DEFAULT -> tasks
        TaskSortOption.PRIORITY -> tasks.sortedByDescending { it.priority }
        TaskSortOption.DUE_DATE -> tasks.sortedBy { it.dueMillis ?: Long.MAX_VALUE }
        TaskSortOption.TITLE -> tasks.sortedBy { it.title }
    }
    // groupBy keeps each group's members in sorted order. Groups are then ordered by their
    // smallest dateGroupOrder value, which puts overdue first (Long.MIN_VALUE) and no-date last
    // (Long.MAX_VALUE). Equal values keep the order in which the groups first appeared.
    val groups = sorted.groupBy(::dateGroupLabel).entries.sortedBy { (_, ts) -> ts.minOf(::dateGroupOrder) }
    return buildList {
        groups.forEachIndexed { i, (label, ts) ->
            add(TaskListItem.Header(label, i))
            ts.forEach { add(TaskListItem.TaskItem(it)) }
        }
    }
}

/**
 * The overdue check comes first, so an overdue task always lands in the overdue group whatever its
 * date label says.
 */
private fun dateGroupLabel(task: Task): String = if (task.isOverdue()) "已逾期" else task.dueLabel ?: "无日期"

/**
 * Due times are cut back to the start of their day, so every task due on the same day ranks
 * equally for group order whatever its hour.
 */
private fun dateGroupOrder(task: Task): Long =
    if (task.isOverdue()) Long.MIN_VALUE else task.dueMillis?.let { DateUtil.startOfDay(it) } ?: Long.MAX_VALUE

@Composable
fun DateGroupHeader(label: String) {
    Text(
        label, color = Color(0xFF6B6B70), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp),
    )
}

/**
 * Shows the completed-tasks hint only for the Completed smart view with no list or tag filter.
 * Every other empty view points to the add button instead.
 */
@Composable
fun EmptyState(store: TaskStore) {
    Column(
        Modifier.fillMaxWidth().padding(top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = Neon.copy(alpha = 0.35f), modifier = Modifier.size(56.dp))
        Text("暂无任务", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            if (store.scope == TaskScope.COMPLETED && store.selectedList == null && store.selectedTag == null) "完成的任务会显示在这里"
            else "点击右下角 + 添加任务",
            color = Color(0xFF9B9BA1), fontSize = 13.sp,
        )
    }
}

/**
 * Draws a round checkbox, filled when done. The toggle ignores the new value it receives and just
 * calls onToggle, leaving the caller to decide the resulting state.
 */
@Composable
fun CircleCheckbox(done: Boolean, onToggle: () -> Unit) {
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (done) Neon else Color.Transparent)
            .border(1.5.dp, if (done) Neon else Color(0xFFC7C7CC), CircleShape)
            .toggleable(value = done, role = Role.Checkbox, onValueChange = { onToggle() }),
        contentAlignment = Alignment.Center,
    ) {
        if (done) Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
    }
}

/** 标签颜色按 RGB 存储，强制不透明；未设置时用主题色。 */
fun tagColor(tag: Tag): Color = tag.color?.let { Color((it and 0xFFFFFFL) or 0xFF000000L) } ?: Neon

/**
 * Renders a task card with the checkbox, the title (struck through and greyed when completed), an
 * optional metadata line and a priority flag.
 */
@Composable
fun TaskRow(task: Task, onToggle: () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleCheckbox(task.isCompleted, onToggle)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                task.title, color = if (task.isCompleted) Color(0xFF9B9BA1) else Ink, fontSize = 16.sp,
                textDecoration = if (task.isCompleted) TextDecoration.LineThrough else null,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Missing parts are dropped before joining. An empty tag list and a NONE repeat also
            // count as missing. For example, with no date, list "Home", tags "a" and "b", and no
            // repeat, the line reads "Home · #a #b".
            val meta = listOfNotNull(
                task.dueDate?.let { quickAddDateLabel(it) },
                task.listName,
                task.tags?.takeIf { it.isNotEmpty() }?.joinToString(" ") { "#${it.name}" },
                RepeatKind.from(task.repeat).takeIf { it != RepeatKind.NONE }?.label,
            ).joinToString(" · ")
            // When nothing is known about the task, the metadata line is omitted entirely, so the
            // red overdue colouring appears only when there is some metadata text.
            if (meta.isNotEmpty()) {
                Text(
                    meta, color = if (task.isOverdue()) OverdueRed else Color(0xFF9B9BA1), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Priority 0 shows no flag. 3 uses the high colour, 2 the medium colour, and any other
        // non-zero value the low colour.
        if (task.priority != 0) {
            val color = when (task.priority) { 3 -> PriorityHigh; 2 -> PriorityMedium; else -> PriorityLow }
            Icon(Icons.Rounded.Flag, contentDescription = "${Priority.from(task.priority).label}优先级", tint = color, modifier = Modifier.size(16.dp))
        }
    }
}

/** 左滑露出「编辑 / 删除」，右滑收起。 */
@Composable
fun SwipeableTaskRow(
    isRevealed: Boolean,
    onReveal: () -> Unit,
    onHide: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Wide enough to uncover both 60dp action buttons and the 4dp gap between them.
    val actionWidth = 128.dp
    // Adds up the raw drag deltas in pixels during one gesture and is reset when the drag stops.
    // For example, a total of -55 reveals the actions, +50 hides them, and -30 does nothing.
    var drag by remember { mutableFloatStateOf(0f) }
    // The content does not follow the finger. It only animates between 0 and -actionWidth after a
    // drag ends past the threshold, or when the revealed state changes elsewhere.
    val offset by animateDpAsState(if (isRevealed) -actionWidth else 0.dp, label = "taskRowSwipe")
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The actions stay composed while the closing animation still has a negative offset, so
        // they remain visible behind the content as it slides back.
        if (isRevealed || offset < 0.dp) {
            Row(
                Modifier.matchParentSize(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                SwipeAction("编辑", Neon, onEdit)
                SwipeAction("删除", OverdueRed, onDelete)
            }
        }
        // The content is drawn over the action row and shifted left by the animated offset, which
        // exposes the buttons underneath.
        Box(
            Modifier
                .offset(x = offset)
                .draggable(
                    rememberDraggableState { drag += it },
                    Orientation.Horizontal,
                    onDragStopped = {
                        if (drag < -40f) onReveal() else if (drag > 40f) onHide()
                        drag = 0f
                    },
                ),
        ) { content() }
    }
}

/**
 * Draws a fixed-width coloured button that fills the row's height and calls onClick when tapped.
 */
@Composable
private fun SwipeAction(label: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier.width(60.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp)).background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
}

/**
 * Each list entry is either a date header or a task, and key becomes its LazyColumn item key.
 */
private sealed class TaskListItem(val key: String) {
    /**
     * The index keeps keys distinct when two headers share a label.
     */
    class Header(val label: String, index: Int) : TaskListItem("h${index}_$label")

    /**
     * Uses the task id as the key, so a row keeps its remembered state when sorting moves it to
     * another position.
     */
    class TaskItem(val task: Task) : TaskListItem(task.id)
}

/** Maps a list index to the key computed for the item at that index. */
private class ItemKeyLambda(
    private val key: (TaskListItem) -> Any,
    private val items: List<TaskListItem>,
) : (Int) -> Any {
    /**
     * The index must fall within items, or list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Works like ItemKeyLambda, but returns the content type of the item at an index instead of its
 * key.
 */
private class ItemContentTypeLambda(
    private val contentType: (TaskListItem) -> Any?,
    private val items: List<TaskListItem>,
) : (Int) -> Any? {
    /**
     * The index must fall within items. A null type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every item, so no content types are distinguished.
 */
private val NullContentType: (Any?) -> Nothing? = { null }

@Composable
private fun LazyItemScope.TaskListItemContent(
    index: Int,
    items: List<TaskListItem>,
    revealedTaskId: MutableState<String?>,
    editTask: MutableState<Task?>,
    deleteTask: MutableState<Task?>,
    detailTask: MutableState<Task?>,
    store: TaskStore,
) {
    // Reads the item at the given index from the same list whose size and keys the LazyColumn was
    // given.
    when (val item = items[index]) {
        is TaskListItem.Header -> DateGroupHeader(item.label)
        is TaskListItem.TaskItem -> {
            val task = item.task
            // The single shared id means revealing one row hides any other revealed row.
            val isRevealed = revealedTaskId.value == task.id
            // Keyed on task so each callback captures the current task instead of a stale one.
            val onReveal = remember(task) { { revealedTaskId.value = task.id } }
            // Clears only while this row still owns the reveal. A late hide cannot close another
            // row revealed meanwhile.
            val onHide = remember(task) { { if (revealedTaskId.value == task.id) revealedTaskId.value = null } }
            // Edit and delete close the swipe actions before setting their task.
            val onEdit = remember(task) { { revealedTaskId.value = null; editTask.value = task } }
            val onDelete = remember(task) { { revealedTaskId.value = null; deleteTask.value = task } }
            SwipeableTaskRow(
                isRevealed = isRevealed,
                onReveal = onReveal,
                onHide = onHide,
                onEdit = onEdit,
                onDelete = onDelete,
            ) {
                // Remembered on both store and task, so the toggle always acts on the row's
                // current task object.
                val onToggle = remember(store, task) { { store.toggle(task) } }
                // A tap on a revealed row only hides the actions; otherwise it opens the detail.
                val rowTap = remember(isRevealed, task) {
                    {
                        if (isRevealed) revealedTaskId.value = null
                        else detailTask.value = task
                    }
                }
                // The row gets the toggle for its checkbox and rowTap for taps on the card. rowTap
                // either hides the actions or opens the detail sheet.
                TaskRow(
                    task = task,
                    onToggle = onToggle,
                    onClick = rowTap,
                )
            }
        }
    }
}

/**
 * Wraps EmptyState so it can be emitted as a lazy list item.
 */
@Composable
private fun LazyItemScope.EmptyStateItem(store: TaskStore) {
    // Adds no behaviour of its own; it only provides the LazyItemScope receiver that a list item
    // body is given.
    EmptyState(store)
}

/**
 * Shows a check only beside the option matching the current sort. Every other option renders
 * nothing.
 */
@Composable
private fun SortOptionCheckIcon(
    option: TaskSortOption,
    sortOption: MutableState<TaskSortOption>,
) {
    if (sortOption.value == option) {
        Icon(Icons.Rounded.Check, contentDescription = "已选中", Modifier.size(18.dp), tint = Neon)
    }
}
