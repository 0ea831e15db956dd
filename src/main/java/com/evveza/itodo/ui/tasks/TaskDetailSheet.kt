/*
 * Shows one task in a modal bottom sheet and lets the user edit it there with TaskDetailSheet;
 * TaskForm also serves as a shared create/edit form. TaskDetailSheet holds the sheet's mode and
 * switches between the read-only TaskDetailView and TaskForm. Both send changes to TaskStore:
 * toggle, update and updateSubtasks. TaskForm keeps every field as local state and builds a
 * TaskInput only when Save is pressed. Its attribute rows open picker sheets through open flags.
 * Each picker writes back into the form's state, so nothing reaches the store until Save.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.Priority
import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.data.model.Subtask
import com.evveza.itodo.data.model.Tag
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.data.model.TaskList
import com.evveza.itodo.data.model.dueMillis
import com.evveza.itodo.ui.components.MarkdownText
import com.evveza.itodo.ui.components.rememberSpeechDictator
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.OverdueRed
import com.evveza.itodo.vm.TaskStore
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailSheet(
    task: Task,
    container: AppContainer,
    store: TaskStore,
    onDismiss: () -> Unit,
    onToast: (String) -> Unit,
) {
    // Edit mode resets whenever another task is shown
    var editing by remember(task.id) { mutableStateOf(false) }
    // 切换完成后的任务：已完成的任务会离开列表，详情仍显示切换结果
    var toggled by remember(task) { mutableStateOf<Task?>(null) }
    // Subtask updates are launched here, so they are tied to the sheet's composition rather than
    // run inline in the click handler.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Read inside the sheet, so the form's list and tag names update as the store changes.
        val lists = store.taskLists
        val tags = store.tags
        if (editing) {
            // The form is seeded from the incoming task, not from a toggled copy. Because
            // TaskForm's state is created with remember when it enters composition, each switch
            // into edit mode starts from the task's current values.
            TaskForm(task, lists, tags, onCancel = { editing = false }) { input ->
                // The store reports failures through its error state; edit mode closes either way.
                store.update(
                    task.id, input.title, input.description, input.dueDate, input.priority, input.listId,
                    input.tagIds, input.reminderType, input.repeat, input.repeatWeekdays,
                ) { editing = false }
            }
        } else {
            // After a toggle, the store's returned task replaces the prop so the completion state
            // stays visible. The keyed remember on task drops it once a new task arrives.
            val shown = toggled ?: task
            TaskDetailView(
                shown,
                onBack = onDismiss,
                onToggle = { store.toggle(shown) { toggled = it } },
                onEdit = { editing = true },
                onSubtasksChange = { subtasks -> scope.launch { store.updateSubtasks(task.id, subtasks) } },
            )
        }
    }
}

@Composable
private fun TaskDetailView(
    task: Task,
    onBack: () -> Unit,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onSubtasksChange: (List<Subtask>) -> Unit,
) {
    // The scroll comes before the padding, so the padded content scrolls as one block.
    // Navigation-bar padding keeps the last rows clear of the system bar.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "任务详情", color = Ink, fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes the free width, pushing the back, edit and toggle buttons
            // to the row's end.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            // The icon reflects completion: CheckCircle when completed, plain Check otherwise.
            IconButton(onClick = onToggle) {
                Icon(
                    imageVector = if (task.isCompleted) Icons.Default.CheckCircle else Icons.Default.Check,
                    contentDescription = "完成",
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The circle beside the title calls the same onToggle as the header button, so both
            // paths go through store.toggle.
            CircleCheckbox(task.isCompleted, onToggle)
            Spacer(Modifier.width(10.dp))
            Text(task.title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Blank or whitespace-only descriptions are skipped entirely, so no gap or empty Markdown
        // block appears.
        task.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            MarkdownText(it, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(14.dp))
        // A task with no list name is shown under the fallback list label.
        DetailAttribute("清单", task.listName ?: "收件箱")
        // The due value turns red only for an unfinished task whose due time is before now. For
        // example, an open task due yesterday is red; the same task once completed uses the
        // default colour.
        task.dueDate?.let {
            DetailAttribute(
                "到期", quickAddDateLabel(it),
                if (!task.isCompleted && (task.dueMillis ?: 0L) < System.currentTimeMillis()) OverdueRed else null,
            )
        }
        // Priority is always listed, even at its zero value. Repeat and reminder rows below appear
        // only when their raw value is non-zero.
        DetailAttribute("优先级", Priority.from(task.priority).label)
        if (task.repeat != 0) {
            DetailAttribute("重复", RepeatKind.from(task.repeat).label)
        }
        if (task.reminderType != 0) {
            DetailAttribute("提醒", ReminderType.from(task.reminderType).label)
        }
        val tags = task.tags.orEmpty()
        if (tags.isNotEmpty()) {
            // Tags are shown as one string joined by the Chinese enumeration comma, each name
            // prefixed with '#'.
            DetailAttribute("标签", tags.joinToString("、") { "#${it.name}" })
        }
        val subtasks = task.subtasks.orEmpty()
        if (subtasks.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("子任务", color = Color(0xFF6B6B70), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each tap sends the whole list back with one entry flipped. For example,
            // [a(done=false), b(done=true)] tapped on a becomes [a(done=true), b(done=true)].
            // Every entry sharing the tapped id is flipped.
            subtasks.forEach { sub ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            onSubtasksChange(
                                subtasks.map { if (it.id == sub.id) it.copy(done = !it.done) else it },
                            )
                        }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The checkbox gets a no-op handler, so toggling goes only through the row's
                    // clickable.
                    CircleCheckbox(sub.done, {})
                    Spacer(Modifier.width(8.dp))
                    Text(
                        sub.title, fontSize = 14.sp,
                        color = if (sub.done) Color(0xFF9B9BA1) else Ink,
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun DetailAttribute(label: String, value: String, valueColor: Color? = null) {
    // Shared label/value row: the label has a fixed width, and the value is pushed to the end and
    // right-aligned.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, color = Color(0xFF6B6B70), fontSize = 14.sp, modifier = Modifier.width(64.dp))
        Spacer(Modifier.weight(1f))
        // The value colour falls back to Ink when no override is passed; only the overdue due date
        // passes one.
        Text(value, color = valueColor ?: Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}

// MARK: - 编辑表单（新建 / 编辑共用，支持展开属性）

@Composable
fun TaskForm(
    task: Task?,
    lists: List<TaskList>,
    tags: List<Tag>,
    onCancel: () -> Unit,
    onSave: (TaskInput) -> Unit,
) {
    // All field state is seeded once from task, or from empty defaults when creating. Later
    // changes to the task prop do not reset what the user has typed.
    var title by remember { mutableStateOf(task?.title ?: "") }
    var desc by remember { mutableStateOf(task?.description ?: "") }
    var listId by remember { mutableStateOf<String?>(task?.listId) }
    var tagIds by remember {
        mutableStateOf(task?.tags?.map { it.id }?.toSet() ?: emptySet())
    }
    var priority by remember { mutableStateOf(task?.priority ?: 0) }
    var dueDate by remember { mutableStateOf<String?>(task?.dueDate) }
    var remindType by remember { mutableStateOf(task?.reminderType ?: 0) }
    var repeat by remember { mutableStateOf(RepeatKind.from(task?.repeat ?: 0)) }
    var repeatWeekdays by remember { mutableStateOf(task?.repeatWeekdays ?: 0) }

    // One flag per picker sheet. Each flag is set by tapping its attribute row and cleared by that
    // picker's callbacks.
    var openList by remember { mutableStateOf(false) }
    var openDate by remember { mutableStateOf(false) }
    var openPriority by remember { mutableStateOf(false) }
    var openRepeat by remember { mutableStateOf(false) }
    var openRemind by remember { mutableStateOf(false) }
    var openTag by remember { mutableStateOf(false) }

    // imePadding keeps the fields above the soft keyboard, and the vertical scroll lets the form
    // be reached when the keyboard shrinks the space.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 20.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = onCancel) { Text("取消") }
            Spacer(Modifier.weight(1f))
            Text(
                if (task == null) "新任务" else "编辑任务", color = Ink,
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // The lambda reads the form states when invoked, so a click always uses the latest
            // field values. The title is trimmed and a blank description becomes null. For
            // example, title "  milk " with description "   " saves as "milk" with no description.
            val saveClick = remember(onSave) {
                {
                    val t = title.trim()
                    if (t.isNotBlank()) {
                        onSave(
                            TaskInput(
                                title = t,
                                description = desc.trim().ifBlank { null },
                                listId = listId,
                                priority = priority,
                                reminderType = remindType,
                                tagIds = tagIds.toList(),
                                dueDate = dueDate,
                                repeat = repeat.raw,
                                repeatWeekdays = repeatWeekdays,
                            ),
                        )
                    }
                }
            }
            // Save is disabled while the title is blank, and saveClick checks the trimmed title
            // again before calling onSave.
            TextButton(onClick = saveClick, enabled = title.isNotBlank()) { Text("保存") }
        }
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("标题") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(10.dp))
        // Dictated text is appended on a new line when a description already exists. For example,
        // "buy milk" plus dictated "eggs" becomes "buy milk\neggs"; an empty description just
        // takes "eggs".
        val dictate = rememberSpeechDictator { text ->
            desc = if (desc.isNotBlank()) "$desc\n$text" else text
        }
        OutlinedTextField(
            value = desc,
            onValueChange = { desc = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("描述") },
            trailingIcon = {
                IconButton(onClick = dictate) { Icon(Icons.Default.Mic, contentDescription = "语音输入") }
            },
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
        )

        // 属性行
        Spacer(Modifier.height(12.dp))
        // If listId is null or matches no list in lists, the fallback list label is shown.
        FormAttribute("清单") {
            Text(
                lists.firstOrNull { it.id == listId }?.name ?: "收件箱",
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openList = true },
            )
        }
        FormAttribute("到期日") {
            Text(
                dueDate?.let { quickAddDateLabel(it) } ?: "无",
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openDate = true },
            )
        }
        FormAttribute("优先级") {
            Text(
                Priority.from(priority).label,
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openPriority = true },
            )
        }
        FormAttribute("重复") {
            Text(
                repeat.label,
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openRepeat = true },
            )
        }
        FormAttribute("提醒") {
            Text(
                ReminderType.from(remindType).label,
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openRemind = true },
            )
        }
        // Only selected ids that match a tag in tags get a name here. The full tagIds set is still
        // what Save passes on.
        FormAttribute("标签") {
            Text(
                tags.filter { it.id in tagIds }.joinToString("、") { "#${it.name}" }.ifEmpty { "无" },
                color = Ink, fontSize = 14.sp,
                modifier = Modifier.clickable { openTag = true },
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // —— 各选项面板（按需弹出）——
    if (openList) {
        // Choosing a list stores it and closes the picker; dismissing only closes it, leaving
        // listId unchanged.
        ListPickerSheet(lists, listId, {
            listId = it; openList = false
        }) { openList = false }
    }
    if (openDate) {
        TaskDatePickerSheet(dueDate, {
            dueDate = it; openDate = false
        }) { openDate = false }
    }
    if (openPriority) {
        PriorityPickerSheet(priority, {
            priority = it; openPriority = false
        }) { openPriority = false }
    }
    if (openRepeat) {
        // Weekday changes are written immediately and do not close the sheet, while choosing a
        // repeat kind stores it and closes. Dismissing keeps any weekdays already changed.
        RepeatPickerSheet(
            repeat,
            repeatWeekdays,
            { repeatWeekdays = it },
            { repeat = it; openRepeat = false },
            { openRepeat = false },
        )
    }
    if (openRemind) {
        ReminderPickerSheet(remindType, {
            remindType = it; openRemind = false
        }) { openRemind = false }
    }
    if (openTag) {
        // Each tap adds or removes one id from the set, and the tag sheet stays open until
        // dismissed.
        TagPickerSheet(tags, tagIds, { id ->
            tagIds = if (id in tagIds) tagIds - id else tagIds + id
        }) { openTag = false }
    }
}

/**
 * Same layout as DetailAttribute, but the value is a composable slot, so each form row supplies
 * its own clickable text.
 */
@Composable
private fun FormAttribute(label: String, value: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, color = Color(0xFF6B6B70), fontSize = 14.sp, modifier = Modifier.width(64.dp))
        Spacer(Modifier.weight(1f))
        value()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagPickerSheet(
    tags: List<Tag>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Swiping the sheet away calls onDone like the Done button. Toggles are already applied, so
    // there is nothing to confirm or roll back.
    ModalBottomSheet(onDismissRequest = onDone, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("标签", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDone) { Text("完成") }
            }
            // One row per tag. The whole row and its checkbox both send the tag id to onToggle,
            // and selection shows from selectedIds.
            tags.forEach { tag ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onToggle(tag.id) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircleCheckbox(tag.id in selectedIds, { onToggle(tag.id) })
                    Spacer(Modifier.width(10.dp))
                    Text("#${tag.name}", color = Ink, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
