/*
 * Builds the body of the quick-add task sheet from state holders that the caller owns and passes
 * in, so every edit made here writes straight back into the caller's state. The whole sheet is
 * driven by the single activePanel value. The toggle callback opens or closes a panel. The
 * priority, reminder, list and date callbacks close it after storing their choice. The scrim
 * clears it when tapped. Callbacks are kept with remember, so the form receives the same lambda
 * instances on every recomposition. Submitting hides the keyboard first and then hands every field
 * holder to quickAddSheetSubmit.
 */
package com.evveza.itodo.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.RepeatKind
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.vm.TaskStore

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the quick-add sheet's BoxWithConstraints: the task form, the weekday card for
 * custom weekly repeats and a scrim that closes the open plan panel when tapped.
 */
internal class QuickAddBoxContent(
    private val repeatKind: MutableState<RepeatKind>,
    private val activePanel: MutableState<PlanPanel?>,
    private val store: TaskStore,
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val initialTask: Task?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val onToast: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val dueDate: MutableState<String>,
    private val priority: MutableState<Int>,
    private val reminderType: MutableState<Int>,
    private val listId: MutableState<String?>,
    private val selectedTagIds: MutableState<Set<String>>,
    private val repeatWeekdays: MutableState<Int>,
    private val showDatePicker: MutableState<Boolean>,
) {
    /**
     * An operator invoke lets the caller run this content as content(this) inside its
     * BoxWithConstraints, so the available width comes from the caller's constraints.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The 32.dp matches the 16.dp horizontal padding applied on each side of the form card; a
        // 400.dp sheet gives a 368.dp form.
        val formWidth = boxScope.maxWidth - 32.dp
        val density = LocalDensity.current
        // Extra room the form reserves for the weekday card shown below it.
        val repeatExtraPx: Int =
            if (repeatKind.value == RepeatKind.WEEKLY_CUSTOM) {
                // roundToPx converts for the current density and rounds; at density 2.625, 100.dp
                // is 262.5 px and rounds to 263.
                with(density) { 100.dp.roundToPx() }
            } else {
                0
            }
        // The scrim exists only while a panel is open. It is placed before the Column, so it sits
        // beneath the form in drawing order.
        if (activePanel.value != null) {
            val interactionSource = remember { MutableInteractionSource() }
            // The scrim's click passes indication = null, so it shows no ripple, and tapping it
            // only clears the open panel.
            val onClosePanel = remember { { activePanel.value = null } }
            Box(
                modifier = with(boxScope) { Modifier.matchParentSize() }
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClosePanel),
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            val onTitle = remember { { value: String -> title.value = value } }
            val onDescription = remember { { value: String -> description.value = value } }
            // Removing an id that is not in the set leaves the set unchanged.
            val onTagRemove = remember { { id: String -> selectedTagIds.value = selectedTagIds.value - id } }
            val onPanel =
                remember {
                    { panel: PlanPanel ->
                        activePanel.value = if (activePanel.value == panel) null else panel
                    }
                }
            val onWeekdays = remember { { days: Int -> repeatWeekdays.value = days } }
            val onPriority =
                remember {
                    { value: Int ->
                        priority.value = value
                        // Choosing a value finishes this panel, so it closes at once.
                        activePanel.value = null
                    }
                }
            val onReminder =
                remember {
                    { value: Int ->
                        reminderType.value = value
                        activePanel.value = null
                    }
                }
            val onRepeat =
                remember {
                    { kind: RepeatKind ->
                        repeatKind.value = kind
                        // The custom weekly repeat keeps the panel open for the weekday choice.
                        if (kind != RepeatKind.WEEKLY_CUSTOM) {
                            // Any other repeat kind closes the panel like the other single-choice
                            // pickers.
                            activePanel.value = null
                        }
                    }
                }
            val onList =
                remember {
                    { id: String? ->
                        listId.value = id
                        // A null id is stored as it is.
                        activePanel.value = null
                    }
                }
            val onTagToggle =
                remember {
                    { id: String ->
                        selectedTagIds.value =
                            if (selectedTagIds.value.contains(id)) {
                                // Each tap adds a missing id or removes a present one, so two taps
                                // restore the original set.
                                selectedTagIds.value - id
                            } else {
                                selectedTagIds.value + id
                            }
                    }
                }
            val onPickDate =
                remember {
                    {
                        // The open panel is cleared before the date picker is shown, so the two
                        // are not open together.
                        activePanel.value = null
                        showDatePicker.value = true
                    }
                }
            val onSubmit =
                remember(keyboard, initialTask, scope, container, store, onToast, onDismiss) {
                    {
                        // The keyboard is hidden before the submit call runs.
                        keyboard?.hide()
                        quickAddSheetSubmit(
                            initialTask,
                            scope,
                            title,
                            container,
                            store,
                            keyboard,
                            onToast,
                            onDismiss,
                            description,
                            dueDate,
                            priority,
                            listId,
                            selectedTagIds,
                            reminderType,
                            repeatKind,
                            repeatWeekdays,
                        )
                    }
                }
            // State values are read here, so any change to them recomposes the form.
            // store.taskLists and store.tags are passed on unchanged.
            TaskFormCard(
                title.value,
                onTitle,
                description.value,
                onDescription,
                dueDate.value,
                priority.value,
                reminderType.value,
                repeatKind.value,
                listId.value,
                store.taskLists,
                store.tags,
                selectedTagIds.value,
                onTagRemove,
                activePanel.value,
                onPanel,
                repeatWeekdays.value,
                onWeekdays,
                onPriority,
                onReminder,
                onRepeat,
                onList,
                onTagToggle,
                formWidth,
                onPickDate,
                focusRequester,
                onSubmit,
                repeatExtraPx,
                Modifier.padding(horizontal = 16.dp).padding(top = 4.dp),
            )
            // The weekday card is added only for the custom weekly repeat. This is the same
            // condition that reserves repeatExtraPx, so the reserved room and the card appear
            // together.
            if (repeatKind.value == RepeatKind.WEEKLY_CUSTOM) {
                val weekdays = repeatWeekdays.value
                // Each weekday is one bit of the mask; tapping a day flips its bit.
                val onToggleDay = remember { { day: Int -> repeatWeekdays.value = day xor repeatWeekdays.value } }
                RepeatWeekdaysCard(
                    weekdays,
                    onToggleDay,
                    Modifier.padding(horizontal = 16.dp).padding(top = 10.dp),
                )
            }
            // This spacer leaves fixed room below the last card at the bottom of the sheet.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
