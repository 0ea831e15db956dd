/*
 * Builds the body of the task sheet, used both to create a task and to edit one: a header row with
 * cancel, title and submit, and below it a stacked area where a task card at the bottom and an
 * optional panel above it trade visibility. Every form field is a MutableState owned by the
 * caller, so the card, the panels and quickAddSheetSubmit all read and write the same values. The
 * single activePanel state drives one Transition whose animated values fade and slide the card and
 * fade and scale the panel and its backdrop. The local openPanel is the only place here that
 * changes activePanel.
 */
package com.evveza.itodo.ui.tasks

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.Priority
import com.evveza.itodo.data.model.ReminderType
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.vm.TaskStore
import kotlinx.coroutines.CoroutineScope

/**
 * A null initialTask means create mode and a non-null one means edit mode, which switches the
 * header title and the submit label. canSubmit only gates the header button; the card's onSubmit
 * below calls quickAddSheetSubmit without checking it.
 */
@Composable
internal fun ColumnScope.QuickAddSheetColumnContent(
    initialTask: Task?,
    canSubmit: Boolean,
    scope: CoroutineScope,
    container: AppContainer,
    store: TaskStore,
    controller: SoftwareKeyboardController?,
    onToast: (String) -> Unit,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    dueDate: MutableState<String>,
    priority: MutableState<Int>,
    listId: MutableState<String>,
    selectedTagIds: MutableState<Set<String>>,
    repeatKind: MutableState<RepeatKind>,
    repeatWeekdays: MutableState<Int>,
    reminderType: MutableState<Int>,
    activePanel: MutableState<PlanPanel?>,
    focusRequester: FocusRequester,
    showDatePicker: MutableState<Boolean>,
) {
    // The column takes 85% of the height its parent allows. navigationBarsPadding is applied
    // before imePadding, so when the keyboard opens the content is lifted above it rather than
    // drawn under it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.85f)
            .navigationBarsPadding()
            .imePadding()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background so the grey fill takes the pill shape, and clickable
            // comes before padding so the padding counts as part of the touch area.
            Text(
                text = "取消",
                color = GrayText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFF0F0F2))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            )
            // This spacer and the one after the title share the leftover row width equally,
            // placing the title between the two buttons.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = if (initialTask == null) "新任务" else "编辑任务",
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Captures the same state holders that the card's onSubmit passes, so the header
            // button and the card submit identical data.
            val submit = {
                quickAddSheetSubmit(
                    initialTask = initialTask,
                    scope = scope,
                    title = title,
                    container = container,
                    store = store,
                    controller = controller,
                    onToast = onToast,
                    onDismiss = onDismiss,
                    description = description,
                    dueDate = dueDate,
                    priority = priority,
                    listId = listId,
                    selectedTagIds = selectedTagIds,
                    reminderType = reminderType,
                    repeatKind = repeatKind,
                    repeatWeekdays = repeatWeekdays,
                )
            }
            // When canSubmit is false, both the text colour and the background switch to grey and
            // the click is disabled, so tapping it does nothing.
            Text(
                text = if (initialTask == null) "添加" else "保存",
                color = if (canSubmit) Neon else PlaceholderGray,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (canSubmit) Neon.copy(alpha = 0.12f) else Color(0xFFF0F0F2),
                    )
                    .clickable(enabled = canSubmit, onClick = submit)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            )
        }
        // BoxWithConstraints supplies maxHeight, which the panel step height below is derived
        // from.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The duration is in milliseconds and is shared by all five animations so the card,
            // the panel and the backdrop move in step.
            val panelTransitionDuration = 180
            // Returns early when the requested panel is already active, so reopening the same
            // panel writes no state, and closing when nothing is open does not call show() again.
            // Only closing (null) asks the keyboard controller to show; opening a panel does not
            // hide it here, and a null controller is skipped.
            fun openPanel(panel: PlanPanel?) {
                if (panel == activePanel.value) return
                activePanel.value = panel
                if (panel == null) {
                    controller?.show()
                }
            }
            // Enabled only while a panel is open, so Back closes the panel first. With no panel
            // open, Back is left to other handlers.
            BackHandler(enabled = activePanel.value != null) {
                openPanel(null)
            }

            // The step height is 58% of the available height, with a floor of 280dp. For example,
            // a 600dp maxHeight gives 348dp, while a 400dp maxHeight gives 232dp, which is raised
            // to 280dp.
            val stepHeight = (maxHeight * 0.58f).coerceAtLeast(280.dp)
            // The same fixed height sets the card's height and the panel's bottom padding, so the
            // panel ends exactly where the card begins.
            val composerHeight = 210.dp
            // Every animated value below depends only on whether the target is null. Switching
            // directly from one panel to another therefore changes no target and plays no card or
            // backdrop animation.
            val contentTransition = updateTransition(targetState = activePanel.value, label = "quickAddPanelStack")
            // The card rises 36dp while a panel is open and returns to 0 when none is.
            val taskCardOffsetY by contentTransition.animateDp(
                transitionSpec = { tween(panelTransitionDuration, easing = FastOutSlowInEasing) },
                label = "quickAddTaskCardOffsetY",
                targetValueByState = {
                    if (it == null) 0.dp else (-36).dp
                },
            )
            // The card fades out fully under an open panel, so only the panel is visible.
            val taskCardAlpha by contentTransition.animateFloat(
                transitionSpec = { tween(panelTransitionDuration, easing = FastOutSlowInEasing) },
                label = "quickAddTaskCardAlpha",
                targetValueByState = {
                    if (it == null) 1f else 0f
                },
            )
            // The panel grows from 98.5% to full size as it opens, a slight zoom in step with its
            // fade.
            val panelScale by contentTransition.animateFloat(
                transitionSpec = { tween(panelTransitionDuration, easing = FastOutSlowInEasing) },
                label = "quickAddPanelScale",
                targetValueByState = {
                    if (it == null) 0.985f else 1f
                },
            )
            // This value scales both gradient stops and the shadow colours. When fully open, the
            // top stop is 0.04 × 0.94 ≈ 0.038 alpha and the bottom stop is 0.46 × 0.94 ≈ 0.43.
            val backdropAlpha by contentTransition.animateFloat(
                transitionSpec = { tween(panelTransitionDuration, easing = FastOutSlowInEasing) },
                label = "quickAddPanelBackdropAlpha",
                targetValueByState = {
                    if (it == null) 0f else 0.94f
                },
            )
            // Besides fading the panel, this value decides whether the backdrop and panel are
            // composed at all; both are removed once it drops to 0.01 or below near the end of
            // closing.
            val panelAlpha by contentTransition.animateFloat(
                transitionSpec = { tween(panelTransitionDuration, easing = FastOutSlowInEasing) },
                label = "quickAddPanelAlpha",
                targetValueByState = {
                    if (it == null) 0f else 1f
                },
            )

            // Backdrop: darkens the sheet and closes the panel on tap
            if (panelAlpha > 0.01f) {
                // Tapping the dimmed area closes the panel through openPanel, so the keyboard is
                // reshown just as it is with Back. It lies above the faded task card, which would
                // otherwise take those taps.
                Box(
                    modifier = Modifier
                        .zIndex(1f)
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.04f * backdropAlpha),
                                    Color.Black.copy(alpha = 0.46f * backdropAlpha)
                                )
                            )
                        )
                        .clickable(onClick = { openPanel(null) }),
                )
            }

            // Task card layer at the bottom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .height(composerHeight)
                    .offset(y = taskCardOffsetY)
                    .alpha(taskCardAlpha)
                    .shadow(
                        elevation = (22 * panelTransitionProgress(activePanel.value)).dp,
                        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                        ambientColor = Color.Black.copy(alpha = 0.16f * backdropAlpha),
                        spotColor = Color.Black.copy(alpha = 0.24f * backdropAlpha)
                    ),
            ) {
                // The display title falls back to a placeholder when blank, while titleValue
                // passes the raw text. A blank due date shows a default label. Only the first two
                // selected tag names are joined with "、", with a fallback label when that joins to
                // blank. The repeat end comes from initialTask, so it is null in create mode.
                TaskFormCard(
                    title = title.value.takeIf { it.isNotBlank() } ?: "新建任务",
                    titleValue = title.value,
                    description = description.value,
                    hasDate = dueDate.value.isNotBlank(),
                    dateValue = dueDate.value.ifBlank { "我的一天" },
                    priorityValue = priority.value,
                    reminderValue = reminderTypeLabel(reminderType.value),
                    listValue = store.listNameLabel(listId.value),
                    repeatValue = taskRepeatLabel(repeatKind.value, repeatWeekdays.value, initialTask?.repeatEndDate, repeatKind.value != RepeatKind.NONE),
                    tagValue = store.tagsFor(selectedTagIds.value).take(2).joinToString("、") { it.name }
                        .ifBlank { "标签" },
                    initialTask = initialTask,
                    scope = scope,
                    container = container,
                    onToast = onToast,
                    repeatKind = repeatKind,
                    taskRepeatRemainingText = store::taskRepeatRemainingText,
                    focusRequester = focusRequester,
                    showDatePicker = showDatePicker,
                    openPanel = { panel -> openPanel(panel) },
                    onSubmit = {
                        quickAddSheetSubmit(
                            initialTask = initialTask,
                            scope = scope,
                            title = title,
                            container = container,
                            store = store,
                            controller = controller,
                            onToast = onToast,
                            onDismiss = onDismiss,
                            description = description,
                            dueDate = dueDate,
                            priority = priority,
                            listId = listId,
                            selectedTagIds = selectedTagIds,
                            reminderType = reminderType,
                            repeatKind = repeatKind,
                            repeatWeekdays = repeatWeekdays,
                        )
                    },
                )
            }

            // Panel layer above the task card
            if (panelAlpha > 0.01f) {
                // The panel fills the height above the card area because of the composerHeight
                // bottom padding. The modifier order draws the shadow, then the white rounded
                // background, then clips content to the same top-rounded shape.
                Box(
                    modifier = Modifier
                        .zIndex(2f)
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .fillMaxHeight()
                        .padding(bottom = composerHeight)
                        .graphicsLayer {
                            // The graphics layer applies alpha and scale at draw time, so the
                            // animation needs no new layout pass; clip = false lets the layer draw
                            // outside its bounds.
                            alpha = panelAlpha
                            scaleX = panelScale
                            scaleY = panelScale
                            clip = false
                        }
                        .shadow(
                            elevation = (26 * panelTransitionProgress(activePanel.value)).dp,
                            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                            ambientColor = Color.Black.copy(alpha = 0.18f * backdropAlpha),
                            spotColor = Color.Black.copy(alpha = 0.28f * backdropAlpha)
                        )
                        .background(WhiteCard, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                        .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                        .clickable(enabled = false, onClick = {}),
                ) {
                    // The host receives the panel title and the step height computed above, and
                    // wraps the content of whichever panel is active.
                    QuickAddFixedStepHost(
                        activePanel = activePanel.value,
                        title = quickAddPanelTitle(activePanel.value),
                        modifier = Modifier.fillMaxSize(),
                        stepHeight = stepHeight,
                    ) {
                        // onBack goes through openPanel(null), the same path as Back and a
                        // backdrop tap, so all three ways to close a panel reshow the keyboard.
                        QuickAddActivePanelContent(
                            panel = activePanel.value,
                            store = store,
                            controller = controller,
                            initialTask = initialTask,
                            scope = scope,
                            container = container,
                            onToast = onToast,
                            modifier = Modifier,
                            onBack = { openPanel(null) },
                        )
                    }
                }
            }
        }
    }
}

internal val GrayText = Color(0xFF6B6B70)
internal val PlaceholderGray = Color(0xFFB0B0B5)
internal val WhiteCard = Color(0xFFFFFFFF)

/** 面板展开程度：有面板为 1，无为 0。 */
internal fun panelTransitionProgress(panel: PlanPanel?): Float = if (panel == null) 0f else 1f

internal fun reminderTypeLabel(type: Int): String = ReminderType.from(type).label

/** 重复文案；未开启重复时为「不重复」，有截止日时附上截止日。 */
internal fun taskRepeatLabel(kind: RepeatKind, weekdays: Int, repeatEndDate: String?, enabled: Boolean): String {
    if (!enabled) return RepeatKind.NONE.label
    val end = repeatEndDate?.let { " 至 ${quickAddDateLabel(it)}" }.orEmpty()
    return repeatLabel(kind, weekdays) + end
}

internal fun quickAddPanelTitle(panel: PlanPanel?): String = when (panel) {
    PlanPanel.PRIORITY -> "优先级"
    PlanPanel.REMINDER -> "提醒"
    PlanPanel.REPEAT -> "重复"
    PlanPanel.LIST -> "清单"
    PlanPanel.TAGS -> "标签"
    null -> ""
}

/** 面板外框：标题加固定高度的内容区。 */
@Composable
internal fun QuickAddFixedStepHost(
    activePanel: PlanPanel?,
    title: String,
    modifier: Modifier,
    stepHeight: Dp,
    content: @Composable () -> Unit,
) {
    Column(modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Box(Modifier.fillMaxWidth().height(stepHeight)) { if (activePanel != null) content() }
    }
}

/** 展开的面板：编辑已有任务时选项直接写回该任务。 */
@Composable
internal fun QuickAddActivePanelContent(
    panel: PlanPanel?,
    store: TaskStore,
    controller: SoftwareKeyboardController?,
    initialTask: Task?,
    scope: CoroutineScope,
    container: AppContainer,
    onToast: (String) -> Unit,
    modifier: Modifier,
    onBack: () -> Unit,
) {
    if (panel == null) return
    val task = initialTask
    Column(modifier.verticalScroll(rememberScrollState())) {
        PlanPanelOptions(
            panel, task?.priority ?: 0, task?.reminderType ?: 0, RepeatKind.from(task?.repeat ?: 0), task?.listId,
            store.taskLists, store.tags, task?.tags?.map { it.id }?.toSet().orEmpty(),
            onPriority = { v -> task?.let { store.update(it.id, priority = v) }; onBack() },
            onReminder = { v -> task?.let { store.update(it.id, reminderType = v) }; onBack() },
            onRepeat = { v -> task?.let { store.update(it.id, repeatType = v.raw) }; onBack() },
            onList = { v -> task?.let { store.update(it.id, listId = v) }; onBack() },
            onTagToggle = { id ->
                task?.let { t ->
                    val ids = t.tags?.map { it.id }.orEmpty()
                    store.update(t.id, tagIds = if (id in ids) ids - id else ids + id)
                }
                onBack()
            },
        )
    }
}

/** 任务卡片（只读展示，点各项打开对应面板或日期选择）。 */
@Composable
internal fun TaskFormCard(
    title: String,
    titleValue: String,
    description: String,
    hasDate: Boolean,
    dateValue: String,
    priorityValue: Int,
    reminderValue: String,
    listValue: String,
    repeatValue: String,
    tagValue: String,
    initialTask: Task?,
    scope: CoroutineScope,
    container: AppContainer,
    onToast: (String) -> Unit,
    repeatKind: MutableState<RepeatKind>,
    taskRepeatRemainingText: (Task) -> String,
    focusRequester: FocusRequester,
    showDatePicker: MutableState<Boolean>,
    openPanel: (PlanPanel?) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(WhiteCard, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title, color = if (titleValue.isBlank()) PlaceholderGray else Ink, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.focusRequester(focusRequester),
        )
        if (description.isNotBlank()) Text(description, color = GrayText, fontSize = 14.sp, maxLines = 2)
        Text(
            dateValue, color = if (hasDate) Neon else GrayText, fontSize = 14.sp,
            modifier = Modifier.clickable { showDatePicker.value = true },
        )
        val remaining = initialTask?.let(taskRepeatRemainingText).orEmpty()
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                PlanPanel.PRIORITY to Priority.from(priorityValue).label,
                PlanPanel.REMINDER to reminderValue,
                PlanPanel.REPEAT to (repeatValue + remaining),
                PlanPanel.LIST to listValue,
                PlanPanel.TAGS to tagValue,
            ).forEach { (panel, label) ->
                Text(
                    label, color = GrayText, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFF0F0F2))
                        .clickable { openPanel(panel) }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        Text(
            "完成", color = Neon, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onSubmit),
        )
    }
}
