/*
 * Root Compose screen that holds app-wide UI state and switches among nine tab screens. The
 * selected tab and the saved menu order drive a crossfade over the content layer. The floating add
 * button and the tab bar read one glass sampling state, which that content layer registers. On
 * first composition the store registry is installed, then a launched effect loads the menu order,
 * the button offset and the task and habit data. Screens report messages through callbacks that
 * set the toast state, and the add button either opens the quick-add sheet or bumps a counter on
 * the session, depending on the tab.
 */
package com.evveza.itodo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import com.evveza.itodo.AppContainer
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.anniversary.AnniversaryScreen
import com.evveza.itodo.ui.calendar.CalendarScreen
import com.evveza.itodo.ui.components.FloatingAddButton
import com.evveza.itodo.ui.components.GlassTabBar
import com.evveza.itodo.ui.components.MenuTab
import com.evveza.itodo.ui.components.ToastHost
import com.evveza.itodo.ui.components.DefaultMenuOrder
import com.evveza.itodo.ui.components.parseMenuOrder
import com.evveza.itodo.ui.eisenhower.EisenhowerScreen
import com.evveza.itodo.ui.focus.FocusScreen
import com.evveza.itodo.ui.habits.HabitsScreen
import com.evveza.itodo.ui.settings.SettingsScreen
import com.evveza.itodo.ui.stats.StatsScreen
import com.evveza.itodo.ui.tasks.QuickAddSheet
import com.evveza.itodo.ui.tasks.TaskListScreen
import com.evveza.itodo.ui.theme.GlassBackdrop
import com.evveza.itodo.ui.theme.glassSource
import com.evveza.itodo.ui.theme.rememberGlassState
import com.evveza.itodo.ui.timetable.TimetableScreen
import com.evveza.itodo.vm.StoreRegistry
import kotlinx.coroutines.launch

/**
 * Each var below lives only as long as this composable stays in composition. Only the menu order
 * and the add-button offset are read back from prefs, and only the offset is written to prefs
 * here.
 */
@Composable
fun ITodoRootView(session: AppSession, container: AppContainer) {
    var selectedTab by remember { mutableStateOf(MenuTab.TASKS) }
    var menuOrder by remember { mutableStateOf(DefaultMenuOrder) }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    var quickAddVisible by remember { mutableStateOf(false) }
    var tabBarExpanded by remember { mutableStateOf(false) }
    // Extra height reported by the tab bar. It is added to the button's 110.dp base, so 40.dp of
    // extra height animates the button's bottom to 150.dp over 200 ms.
    var tabBarExtraHeight by remember { mutableStateOf(0.dp) }
    // 右下角"添加"按钮拖动位置。null = 默认位置。
    var fabOffset by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // Lets the drag callback persist the offset in a coroutine that is tied to this composition.
    val scope = rememberCoroutineScope()

    // StoreRegistry 注入
    remember {
        // Sits inside a keyless remember, so the install runs on the first composition only and
        // not on every recomposition; the true result exists only to give remember a value.
        StoreRegistry.install(session, container)
        true
    }

    // load preferences + local cache.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entry. Until it finishes, the default order and a
        // null offset are shown. tasks() and habits() may return null, and load is then skipped.
        menuOrder = parseMenuOrder(container.prefs.loadMenuOrder())
        fabOffset = container.prefs.fabOffset()
        StoreRegistry.tasks()?.load()
        StoreRegistry.habits()?.load()
    }

    // 玻璃感采样状态：内容层通过 glassSource(state) 注册采样子树，
    // 标签栏与添加按钮共用。
    val glassState = rememberGlassState()

    // Later children draw on top: content, then add button, tab bar, toast and finally the
    // quick-add sheet.
    Box(Modifier.fillMaxSize()) {
        // 当前界面内容（切换时整体淡入淡出）
        Box(Modifier.fillMaxSize().glassSource(glassState)) {
            // 静态背景底层。
            GlassBackdrop(modifier = Modifier.matchParentSize())
            // indexOf gives -1 when the selected tab is absent from the saved order. It is clamped
            // to 0, so such tabs share index 0 with the first tab.
            TabCrossfade(menuOrder.indexOf(selectedTab).coerceAtLeast(0), selectedTab) { tab ->
                when (tab) {
                    MenuTab.TASKS -> TaskListScreen(session, container, { toastMessage = it })
                    MenuTab.CALENDAR -> CalendarScreen(session, container, { toastMessage = it })
                    MenuTab.EISENHOWER -> EisenhowerScreen(session, container)
                    MenuTab.FOCUS -> FocusScreen(session, container)
                    MenuTab.HABITS -> HabitsScreen(session, container, { toastMessage = it })
                    MenuTab.TIMETABLE -> TimetableScreen(session, container, { toastMessage = it })
                    MenuTab.STATS -> StatsScreen(session, container)
                    MenuTab.ANNIVERSARY -> AnniversaryScreen(session, container)
                    // Settings hands back the saved order string, which is parsed here so the tab
                    // bar reorders at once without reloading prefs.
                    MenuTab.SETTINGS -> SettingsScreen(session, container, onStatus = { order ->
                        menuOrder = parseMenuOrder(order)
                        toastMessage = "菜单顺序已保存"
                    }, onError = { toastMessage = it })
                }
            }
        }

        // 右下角悬浮"添加"按钮：底部距离随标签栏额外高度变化，
        // 可拖动调整位置，拖动结束后保存偏移。设置页不显示添加按钮。
        if (selectedTab != MenuTab.SETTINGS) {
            // Not composed at all on the settings tab; during a focus session it stays composed
            // but is told to hide.
            FloatingAddButton(
                visible = !session.isFocusSessionActive,
                onClick = {
                    when (selectedTab) {
                        // These four tabs get a counter increment on the session instead of the
                        // sheet; tasks, calendar, focus and stats open QuickAddSheet.
                        MenuTab.ANNIVERSARY,
                        MenuTab.TIMETABLE,
                        MenuTab.HABITS,
                        MenuTab.EISENHOWER -> session.creationRequestID += 1
                        else -> quickAddVisible = true
                    }
                },
                modifier = Modifier.align(Alignment.BottomEnd),
                bottomDp = animateDpAsState(
                    targetValue = 110.dp + tabBarExtraHeight,
                    animationSpec = tween(durationMillis = 200),
                    label = "fabBottomPadding",
                ).value,
                horizontalPx = fabOffset?.first ?: 0f,
                verticalPx = fabOffset?.second ?: 0f,
                onDragEnd = { dx, dy ->
                    fabOffset = dx to dy
                    scope.launch { container.prefs.setFabOffset(dx, dy) }
                },
                glassState = glassState,
            )
        }

        // 标签栏：居中悬浮，专注时隐藏（自带入退场动画 + 玻璃感）。
        AnimatedVisibility(
            visible = !session.isFocusSessionActive,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { it / 4 }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { it / 4 }),
        ) {
            // Selecting here changes selectedTab, which drives both the crossfade and the add
            // button's click branch; expansion state is kept in this root.
            GlassTabBar(
                order = menuOrder,
                selected = selectedTab,
                onSelect = { selectedTab = it },
                expanded = tabBarExpanded,
                onExpandedChange = { tabBarExpanded = it },
                onHeightChange = { tabBarExtraHeight = it },
                glassState = glassState,
            )
        }

        // Pinned to the top centre and drawn above content and buttons; it shows whichever message
        // was set last.
        ToastHost(message = toastMessage, modifier = Modifier.align(Alignment.TopCenter))

        // The sheet is composed only while the flag is set, and its onDismiss clears the flag.
        if (quickAddVisible) {
            QuickAddSheet(
                session = session,
                container = container,
                onDismiss = { quickAddVisible = false },
                onToast = { toastMessage = it },
            )
        }
    }
}

/**
 * The crossfade target is the pair of index and tab, so a new index alone also triggers a fade. If
 * saving a new order moves Settings from position 8 to position 3, the settings screen crossfades
 * into itself over 180 ms.
 */
@Composable
private fun TabCrossfade(index: Int, tab: MenuTab, content: @Composable (MenuTab) -> Unit) {
    // Keyed by position in the menu order and by tab; each layer shows the tab it was keyed with,
    // so the old tab fades out under the new one.
    Crossfade(
        targetState = index to tab,
        animationSpec = tween(180),
        label = "tab",
    ) { (_, shown) ->
        content(shown)
    }
}
