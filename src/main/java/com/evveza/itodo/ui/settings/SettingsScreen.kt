/*
 * Renders the settings page as one composable whose remembered local state decides which dialog,
 * sheet or sub-page sits on top of a scrollable list of cards. Preference values arrive as flows
 * from container.prefs and are shown through collectAsState. Toggles, pickers and sheets write
 * back through suspend helpers launched on the composition's coroutine scope, so the UI changes
 * only once the flow emits the stored value. Turning on a notification toggle first checks or
 * requests POST_NOTIFICATIONS. Destructive actions go through a pendingConfirm key that picks a
 * ConfirmDialog. The two helpers at the end turn stored strings into a tab list and a theme title.
 */
package com.evveza.itodo.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.evveza.itodo.AppContainer
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.anniversary.CARD_BG
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.FormLabel
import com.evveza.itodo.ui.components.MenuTab
import com.evveza.itodo.ui.components.SectionCard
import com.evveza.itodo.ui.eisenhower.QuadrantSpec
import com.evveza.itodo.ui.server.ServerConfigScreen
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import kotlinx.coroutines.launch

/**
 * Settings page:
 *  - 外观 / 菜单栏 / 通知 / 服务器连接 (login only) / 数据管理 / 本地模式 (local) or 账户 (login) / 关于,
 *    as a scrollable card layout.
 *  - 浅色/深色/跟随系统 picked from a dialog.
 */
@Composable
fun SettingsScreen(
    session: AppSession,
    container: AppContainer,
    onStatus: (String) -> Unit = {},
    onError: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // Coroutines launched here (preference writes, imports, local clears) are tied to this
    // composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // A non-null key opens OrganizerSheet with it. The rows below set "export", "repeat_manage" or
    // "clear", and dismissing the sheet resets the key to null.
    var organizerKey by remember { mutableStateOf<String?>(null) }

    var showMenuOrder by remember { mutableStateOf(false) }
    var showQuadrantOrder by remember { mutableStateOf(false) }
    // Holds comma-separated quadrant storage keys. No flow keeps it current; it is reloaded from
    // prefs each time the quadrant row is tapped.
    var quadrantOrder by remember { mutableStateOf(QuadrantSpec.DEFAULT_ORDER) }
    var showAppearanceDialog by remember { mutableStateOf(false) }
    var showServerConfig by remember { mutableStateOf(false) }
    // Starts as every MenuTab in declared order, so MenuOrderSheet has a full list even before the
    // stored order is read.
    var menuOrder by remember { mutableStateOf(MenuTab.entries.toList()) }
    // Only "signOut", "clearLocal" and "exitLocal" match a branch of the confirmation when-block,
    // so any other non-null value shows nothing.
    var pendingConfirm by remember { mutableStateOf<String?>(null) }
    // These values are kept as MutableState holders, not only as delegated vars, because the
    // import buttons and clearLocalData are handed the holders and write results back from
    // coroutines. The delegated vals below only read them for rendering.
    val localClearResultState = remember { mutableStateOf<String?>(null) }
    val localClearResult by localClearResultState
    val showImportDialogState = remember { mutableStateOf(false) }
    var showImportDialog by showImportDialogState
    val importingState = remember { mutableStateOf(false) }
    val importing by importingState
    // Feeds the LinearProgressIndicator and starts at 0f. Only the import helpers that receive
    // this holder change it.
    val importProgressState = remember { mutableFloatStateOf(0f) }
    val importProgress by importProgressState
    val importResultState = remember { mutableStateOf<String?>(null) }
    val importResult by importResultState

    // Follows the stored tab order, so the sheet opens on the last saved one. Until the first read,
    // and whenever the read order is empty, the sheet gets MenuTab.entries in declared order.
    LaunchedEffect(Unit) { container.prefs.menuOrderFlow.collect { menuOrder = parseMenuOrder(it) } }

    // Until each flow first emits, both toggles render as on and the theme reads as "system", so
    // the page can briefly show these defaults before the stored values.
    val taskNotifications by container.prefs.taskNotificationsFlow.collectAsState(initial = true)
    val focusNotifications by container.prefs.focusNotificationsFlow.collectAsState(initial = true)
    val appearance by container.prefs.appearanceFlow.collectAsState(initial = "system")

    // Asks for POST_NOTIFICATIONS when the user turns focus notifications on; a grant turns them on, a denial off.
    val focusNotificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        scope.launch { setFocusNotifications(container, granted) }
    }

    // 任务通知：打开开关时同样申请 POST_NOTIFICATIONS，允许则打开、被拒绝则关闭开关。
    val taskNotificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        scope.launch { setTaskNotifications(container, granted) }
    }

    // True when POST_NOTIFICATIONS is granted or not needed (below API 33).
    fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PermissionChecker.PERMISSION_GRANTED

    // 子页覆盖：服务器配置页（登录模式才有；进入后全屏接管本页面）
    if (showServerConfig) {
        // While showServerConfig is true the sub-page replaces the whole page. Back sets the flag
        // to false, and the next recomposition draws the settings list again.
        ServerConfigScreen(container = container, onBack = { showServerConfig = false })
        // Because of the early return, none of the dialogs or sheets further down are composed
        // while the server page is shown.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
        ) { Text("设置", fontSize = 20.sp, fontWeight = FontWeight.Bold) }

        // The scrolling column holds every card. The extra 96dp of bottom padding leaves empty
        // space below the last card, so it can be scrolled clear of the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp).padding(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 外观
            FormLabel("外观")
            SectionCard {
                // Shows the stored mode through appearanceTitle; for example "dark" shows 深色, and
                // any unrecognised value shows 跟随系统.
                SettingsRow(
                    label = "主题模式",
                    onClick = { showAppearanceDialog = true },
                    value = appearanceTitle(appearance),
                )
            }

            // 菜单栏
            FormLabel("菜单栏")
            SectionCard {
                SettingsRow(label = "底栏 Tab 顺序", onClick = { showMenuOrder = true }, showChevron = true)
            }

            // 通知（开启时需要 POST_NOTIFICATIONS 权限）
            FormLabel("通知")
            SectionCard {
                // The checked state follows the stored preference, not the permission. After a
                // denial, the launcher callback writes false, so the switch goes back to off.
                SettingsToggle(
                    label = "专注通知",
                    checked = focusNotifications,
                    onCheckedChange = { enable ->
                        if (enable) {
                            // With the permission already held, the preference is written
                            // directly. Otherwise the system request is shown instead, and the
                            // launcher callback writes the answer.
                            if (hasNotificationPermission()) scope.launch { setFocusNotifications(container, true) }
                            else focusNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Turning the toggle off never involves the permission; the preference
                            // is simply written as false.
                            scope.launch { setFocusNotifications(container, false) }
                        }
                    },
                )
                SettingsDivider()
                SettingsToggle(
                    label = "任务通知",
                    checked = taskNotifications,
                    onCheckedChange = { enable ->
                        if (enable) {
                            // Works like the focus toggle but uses its own launcher, so the
                            // permission answer is written to the task preference, not the focus
                            // one.
                            if (hasNotificationPermission()) scope.launch { setTaskNotifications(container, true) }
                            else taskNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            scope.launch { setTaskNotifications(container, false) }
                        }
                    },
                )
                SettingsDivider()
                // Receives only the container, so any state it shows comes from there, not from
                // this screen.
                ReminderDiagnosticsRows(container)
            }

            // 服务器连接（仅登录模式）
            if (!session.isInLocalMode) {
                // Rendered only in login mode. Its callback sets showServerConfig, which triggers
                // the early return above.
                ConnectionSection(container = container, onOpenServerConfig = { showServerConfig = true })
            }

            // 数据管理
            FormLabel("数据管理")
            SectionCard {
                SettingsRow(
                    label = "本地数据备份",
                    onClick = { organizerKey = "export" }, showChevron = true,
                    clickLabel = "导出本地数据备份",
                )
                SettingsDivider()
                // Disabled while importing is true, so the import dialog cannot be reopened while
                // an import is running.
                SettingsRow(
                    label = "导入数据",
                    enabled = !importing,
                    onClick = { showImportDialog = true }, showChevron = true,
                    clickLabel = "导入数据",
                )
                SettingsDivider()
                SettingsRow(
                    label = "待重复任务管理",
                    onClick = { organizerKey = "repeat_manage" }, showChevron = true,
                    clickLabel = "待重复任务管理",
                )
                SettingsDivider()
                SettingsRow(
                    label = "四象限排序与隐藏",
                    onClick = {
                        scope.launch {
                            // Reads the stored order before opening the sheet and falls back to
                            // DEFAULT_ORDER when nothing is stored. showQuadrantOrder is set in
                            // the same coroutine after the load, so the sheet opens on the freshly
                            // read order.
                            quadrantOrder = container.prefs.loadQuadrantOrder() ?: QuadrantSpec.DEFAULT_ORDER
                            showQuadrantOrder = true
                        }
                    }, showChevron = true,
                    clickLabel = "四象限排序与隐藏",
                )
                SettingsDivider()
                SettingsRow(
                    label = "清空数据", destructive = true,
                    onClick = { organizerKey = "clear" }, clickLabel = "清空数据",
                )
            }

            // The bar is shown only while the import helpers keep importingState true.
            if (importing) {
                LinearProgressIndicator(
                    progress = { importProgress },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                    color = Neon, trackColor = CARD_BG,
                )
            }
            // The colour is chosen by prefix: only messages starting with 导入完成 are green, and
            // every other result, including any other success text, is red.
            importResult?.let { msg ->
                Text(
                    msg, color = if (msg.startsWith("导入完成")) GREEN else RED, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
            }

            // 本地模式：清除本地数据 / 退出本地模式；登录模式：退出登录
            if (session.isInLocalMode) {
                FormLabel("本地模式")
                SectionCard {
                    SettingsRow(
                        label = "清除本地数据", destructive = true,
                        onClick = { pendingConfirm = "clearLocal" },
                        clickLabel = "清除本地数据",
                    )
                    SettingsDivider()
                    SettingsRow(
                        label = "退出本地模式", destructive = true,
                        onClick = { pendingConfirm = "exitLocal" },
                        clickLabel = "退出本地模式",
                    )
                }
                // Same prefix rule as the import result: only a message starting with 已清除 is
                // green.
                localClearResult?.let { msg ->
                    Text(
                        msg, color = if (msg.startsWith("已清除")) GREEN else RED, fontSize = 12.sp,
                    )
                }
            } else {
                FormLabel("账户")
                SectionCard {
                    SettingsRow(
                        label = "退出登录", destructive = true,
                        onClick = { pendingConfirm = "signOut" },
                        clickLabel = "退出登录",
                    )
                }
            }

            // 关于（始终显示）
            SectionCard {
                // Reads the version name from PackageManager on every recomposition, and a null
                // versionName shows as an empty string. Tapping the row does nothing.
                SettingsRow(
                    label = "关于", onClick = { }, showChevron = true, clickLabel = "关于",
                    value = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
                )
            }
        }
    }

    // 主题模式 dialog (浅色 / 深色 / 跟随系统).
    if (showAppearanceDialog) {
        // The only button cancels. A choice is made by tapping one of the option rows, which also
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showAppearanceDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showAppearanceDialog = false },
                    modifier = Modifier.semantics { contentDescription = "取消" },
                ) { Text("取消", color = TEXT_SECONDARY) }
            },
            title = { Text("主题模式", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The three options are listed in a fixed order and matched to the stored
                    // value by exact string comparison, so a stored value outside these three
                    // leaves no row marked as selected.
                    for (option in listOf("system", "light", "dark")) {
                        val selected = option == appearance
                        // The else branch covers "dark", the only remaining option in the list.
                        val (label, hint) = when (option) {
                            "system" -> "跟系统" to "（跟随系统设置）"
                            "light" -> "浅色" to "（始终浅色）"
                            else -> "深色" to "（始终深色）"
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(if (selected) CARD_BG else Color.Transparent, RoundedCornerShape(8.dp))
                                .clickable {
                                    // The write runs asynchronously while the dialog closes at
                                    // once. The title and check mark update only when
                                    // appearanceFlow emits the new value.
                                    scope.launch { container.prefs.setAppearance(option) }
                                    showAppearanceDialog = false
                                }.padding(horizontal = 12.dp, vertical = 12.dp)
                                .semantics { contentDescription = label },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows that are not selected show a blank in place of the check mark.
                            Text(
                                if (selected) "✓" else " ", color = Neon, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(label, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(hint, color = TEXT_SECONDARY, fontSize = 12.sp)
                        }
                    }
                }
            },
        )
    }

    organizerKey?.let { key ->
        OrganizerSheet(key, container, onDismiss = { organizerKey = null })
    }

    // 数据导入 dialog
    if (showImportDialog) {
        // Merge is offered as the confirm button and overwrite as the dismiss button. Each helper
        // gets the same state holders so it can close the dialog, set the importing flag, report
        // progress and post the result. The value each call returns is invoked at once with ().
        AlertDialog(
            onDismissRequest = { showImportDialog = false },
            confirmButton = {
                ImportMergeButton(
                    scope, context, container, onError, importingState, showImportDialogState, importProgressState,
                    importResultState,
                )()
            },
            dismissButton = {
                ImportOverwriteButton(
                    scope, context, container, onError, importingState, showImportDialogState, importProgressState,
                    importResultState,
                )()
            },
            title = { Text("导入数据") },
            text = { Text("请选择导入方式") },
        )
    }

    if (showMenuOrder) {
        // On save, the reordered tabs are encoded as their raw values joined by commas. The write
        // is launched and the sheet closes immediately, and menuOrder changes only when
        // menuOrderFlow emits the saved string.
        MenuOrderSheet(menuOrder, onSave = {
            val raw = it.joinToString(",") { m -> m.raw }
            scope.launch { saveMenuOrder(container, raw, onStatus, onError) }
            showMenuOrder = false
        }, onDismiss = { showMenuOrder = false })
    }

    if (showQuadrantOrder) {
        // The sheet opens on the stored order; the quadrants it leaves out were hidden, and follow
        // it as hidden rows so they can be shown again.
        val shown = quadrantOrder.split(",").mapNotNull { QuadrantSpec.fromKey(it.trim()) }
        // Every quadrant missing from the stored order counts as hidden. For example, if the
        // stored string names two quadrants, those two come first in stored order and the rest
        // follow in declared order, marked hidden. Blank or unknown keys are dropped by
        // mapNotNull.
        val hidden = QuadrantSpec.entries - shown.toSet()
        // The sheet's result is stored as storageKeys joined by commas. The sheet closes before
        // the launched write finishes.
        QuadrantOrderSheet(shown + hidden, hidden.toSet(), onSave = { specs ->
            val raw = specs.joinToString(",") { q -> q.storageKey }
            scope.launch { saveQuadrantOrder(container, raw, onError) }
            showQuadrantOrder = false
        }, onDismiss = { showQuadrantOrder = false })
    }

    // 二次确认：退出登录 / 清除本地数据 / 退出本地模式
    when (pendingConfirm) {
        "signOut" -> ConfirmDialog(
            "退出登录？", "本机的专注记录会保留，重新登录后仍可查看。", "退出登录",
            onConfirm = { session.signOut(); pendingConfirm = null }, onDismiss = { pendingConfirm = null },
        )
        "clearLocal" -> ConfirmDialog(
            "清除本地数据？", "将删除本机保存的全部任务、清单、标签、习惯与课程数据，且不可恢复。",
            "清除", onConfirm = {
                scope.launch { clearLocalData(container, localClearResultState) }
                pendingConfirm = null
            }, onDismiss = { pendingConfirm = null },
        )
        "exitLocal" -> ConfirmDialog(
            "退出本地模式？", "本地数据会保留在本机，之后可从登录页重新进入本地模式。", "退出本地模式",
            onConfirm = { session.exitLocalMode(); pendingConfirm = null },
            onDismiss = { pendingConfirm = null },
        )
    }
}

/**
 * Splits the stored string on commas, trims each piece and keeps only the pieces MenuTab.from
 * recognises, in stored order. If no piece is recognised, it returns every tab in declared order,
 * so the bottom bar is never given an empty list.
 */
internal fun parseMenuOrder(raw: String): List<MenuTab> {
    val parsed = raw.split(",").mapNotNull { MenuTab.from(it.trim()) }
    return parsed.ifEmpty { MenuTab.entries.toList() }
}

/**
 * Any value other than "light" or "dark", including "system", maps to 跟随系统, which matches the
 * "system" default of appearanceFlow.
 */
internal fun appearanceTitle(mode: String): String = when (mode) {
    "light" -> "浅色"
    "dark" -> "深色"
    else -> "跟随系统"
}
