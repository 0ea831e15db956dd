/*
 * Shows the anniversary tab as a Compose screen, turning each task's due date into its next
 * occurrence and a whole-day countdown, then listing the results in the chosen sort order. One
 * effect loads the saved sort mode and then the tasks from the store. The rows are rebuilt from
 * the store's tasks whenever those tasks or the sort mode change. Grid taps and long presses set
 * the shared state (`showForm`, `editingTask`, `pendingDelete`) that the form sheet and the delete
 * dialog read. `store.error` drives both the full-screen message and the dismissible error dialog.
 */
package com.evveza.itodo.ui.anniversary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.theme.glassPanel
import com.evveza.itodo.ui.theme.Neon
import com.evveza.itodo.ui.theme.Ink

import kotlinx.coroutines.launch

/**
 * Root screen of the tab. Owns the store and the sort state, and renders a top
 * bar (sort menu), a responsive `LazyVerticalGrid` of cards, the add/edit form
 * sheet, and the delete confirmation. With nothing to show it falls back to an
 * illustrated empty state. The sort preference is persisted via the app prefs.
 */
@Composable
fun AnniversaryScreen(
    session: AppSession,
    container: AppContainer,
) {
    // This scope is used only to write the chosen sort mode to prefs from the menu's click
    // handler, which cannot suspend.
    val scope = rememberCoroutineScope()
    // `remember` keeps one store for the life of this composition, so the tasks, `isLoading` and
    // `error` read below survive recomposition.
    val store = remember { AnniversaryStore(container) }

    // `DAYS_ASC` applies only until the saved preference is read in the first effect.
    var sortMode by remember { mutableStateOf(AnniversarySort.DAYS_ASC) }
    var showForm by remember { mutableStateOf(false) }
    // When `showForm` is true, a null `editingTask` means the sheet adds a new anniversary, and a
    // non-null one means it edits that task.
    var editingTask by remember { mutableStateOf<Task?>(null) }
    // A non-null value here opens the delete confirmation for that task.
    var pendingDelete by remember { mutableStateOf<Task?>(null) }

    // Load the saved sort mode, then the tasks.
    LaunchedEffect(Unit) {
        val raw = container.prefs.loadAnniversarySort()
        // The sort mode is assigned before `store.load()` is called, so the loaded list is first
        // ordered by the saved preference.
        sortMode = AnniversarySort.from(raw)
        store.load()
    }

    // The "+" tab action bumps creationRequestID → open the add form (consume the request).
    var lastCreation by remember { mutableStateOf(session.creationRequestID) }
    // `lastCreation` starts at the current ID, so entering the screen does not replay an old "+"
    // request. Only a later change to the ID opens the sheet, in add mode.
    LaunchedEffect(session.creationRequestID) {
        if (session.creationRequestID != lastCreation) {
            lastCreation = session.creationRequestID
            editingTask = null
            showForm = true
        }
    }

    // Recompute the sorted list whenever the tasks or the sort mode change.
    val rows = remember(store.tasks, sortMode) {
        // Today's start is captured when the rows are built. `daysLeft` therefore stays fixed
        // until the tasks or the sort mode change, even across midnight.
        val startOfToday = DateUtil.startOfToday()
        // A task is left out when its `dueDate` fails to parse or `nextOccurrence` returns null,
        // so it never appears in the grid.
        val mapped = store.tasks.mapNotNull { task ->
            val due = DateUtil.parse(task.dueDate) ?: return@mapNotNull null
            val next = nextOccurrence(due, startOfToday) ?: return@mapNotNull null
            // daysLeft is the whole-day gap from the start of today, e.g. 172,800,000 ms /
            // 86,400,000 = 2 days. Rounding absorbs the hour a daylight-saving change adds or takes.
            AnniversaryItem(
                task = task,
                nextDate = next,
                daysLeft = Math.round((next - startOfToday) / 86_400_000.0).toInt(),
            )
        }
        // `sortedBy` is stable, so anniversaries with equal `daysLeft` keep the store's order. For
        // example, two tasks both 3 days away stay in load order.
        when (sortMode) {
            AnniversarySort.DAYS_ASC -> mapped.sortedBy { it.daysLeft }
            AnniversarySort.DAYS_DESC -> mapped.sortedByDescending { it.daysLeft }
            // Newest additions first (ISO createdAt descends lexicographically);
            // ties keep the nearest-countdown order so the list still reads well.
            AnniversarySort.CREATED_DESC ->
                mapped.sortedWith(
                    compareByDescending<AnniversaryItem> { it.task.createdAt.orEmpty() }
                        .thenBy { it.daysLeft }
                )
        }
    }

    // The content column sits below the status bar, with the top bar above the state-dependent
    // body.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // The menu's open state lives inside this column, so it resets if the column leaves the
        // composition.
        var showSortMenu by remember { mutableStateOf(false) }

        // Top bar — just the sort menu (the tab's "+" handles creation).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // A 48 dp circular glass button is the only trigger for the sort menu.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .glassPanel(null, CircleShape)
                    .clickable { showSortMenu = true },
                contentAlignment = Alignment.Center,
            ) {
                // The content description "排序" is what accessibility services announce for this
                // icon.
                Icon(
                    Icons.AutoMirrored.Rounded.Sort,
                    contentDescription = "排序",
                    tint = Ink,
                    modifier = Modifier.size(24.dp),
                )
            }
            // Choosing an entry changes `sortMode` at once, which rebuilds `rows`, then closes the
            // menu and persists the choice.
            DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                AnniversarySort.entries.forEach { mode ->
                    DropdownMenuItem(
                        text = { SortMenuItemContent(mode, sortMode) },
                        onClick = {
                            sortMode = mode
                            showSortMenu = false
                            scope.launch {
                                // The prefs write runs in the background and is not awaited, so
                                // the on-screen order never waits on storage.
                                container.prefs.setAnniversarySort(mode.raw)
                            }
                        },
                    )
                }
            }
        }

        when {
            // Only block the whole screen when there is nothing to show yet — a failed
            // refresh with cached data keeps showing the grid (the error surfaces below).
            store.isLoading && store.tasks.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Neon) }

            // This full-screen message is reached only when the load has finished and there are no
            // tasks. The same `store.error` also opens the dialog at the end of the screen.
            store.error != null && store.tasks.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The message interpolates `store.error` directly into the text.
                Text(
                    "无法加载纪念日：${store.error}",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Nothing to show → illustrated empty state (no inline add
            // button — the tab's "+" is the add affordance).
            rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // This state also appears when tasks exist but every one was dropped while
                // building `rows`.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎉", fontSize = 40.sp)
                    Spacer(Modifier.height(12.dp))
                    // `TEXT_SECONDARY` is used for both lines, with the subtitle at 70% alpha.
                    Text("还没有纪念日", fontSize = 18.sp, color = TEXT_SECONDARY)
                    Text(
                        "记录下重要的日子，每一天都值得期待",
                        modifier = Modifier.padding(top = 6.dp),
                        fontSize = 14.sp,
                        color = TEXT_SECONDARY.copy(alpha = 0.7f),
                    )
                }
            }

            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 280.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by `task.id` keeps each card's identity when a re-sort moves it. The ids
                // must be unique within `rows`, or the grid fails on duplicate keys.
                items(rows, key = { it.task.id }) { item ->
                    val task = item.task
                    // A tap opens the sheet in edit mode for this task; a long press only marks it
                    // for the delete confirmation.
                    AnniversaryCard(
                        item = item,
                        onClick = {
                            editingTask = task
                            showForm = true
                        },
                        onLongClick = { pendingDelete = task },
                    )
                }
            }
        }
    }

    // Bottom form sheet (modal overlay).
    if (showForm) {
        // A blank title closes the sheet without saving. A non-blank title, trimmed, goes to the
        // store, and the sheet stays open until the store runs the completion lambda.
        AnniversaryFormSheet(
            task = editingTask,
            onSave = { title, isoDate ->
                val trimmed = title.trim()
                if (trimmed.isNotEmpty()) {
                    // `editingTask` is passed as is, so null asks the store to create an
                    // anniversary and a task asks it to update that one.
                    store.save(editingTask, trimmed, isoDate) {
                        showForm = false
                        editingTask = null
                    }
                } else {
                    showForm = false
                    editingTask = null
                }
            },
            onDismiss = {
                showForm = false
                editingTask = null
            },
        )
    }

    // Delete confirmation.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Text(
                    "删除",
                    modifier = Modifier
                        .clickable {
                            // The dialog closes right after the delete is requested and does not
                            // wait for its outcome; any failure shows up through `store.error`.
                            store.delete(target)
                            pendingDelete = null
                        }
                        .padding(8.dp),
                    color = PINK,
                )
            },
            dismissButton = {
                Text(
                    "取消",
                    modifier = Modifier
                        .clickable { pendingDelete = null }
                        .padding(8.dp),
                    color = Neon,
                )
            },
            title = { Text("确认删除「${target.title}」？") },
            text = { Text("此操作无法撤销") },
        )
    }

    // Clearing `store.error` here also removes the full-screen error. With no tasks loaded, the
    // body then falls through to the empty state.
    store.error?.let { message ->
        AlertDialog(
            onDismissRequest = { store.error = null },
            confirmButton = {
                Text(
                    "确定",
                    modifier = Modifier
                        .clickable { store.error = null }
                        .padding(8.dp),
                    color = Neon,
                )
            },
            title = { Text("提示") },
            text = { Text(message) },
        )
    }
}

/** 排序菜单项：当前方式以主题色显示。 */
@Composable
private fun SortMenuItemContent(mode: AnniversarySort, current: AnniversarySort) = Text(
    mode.label,
    color = if (mode == current) Neon else MaterialTheme.colorScheme.onSurface,
)
