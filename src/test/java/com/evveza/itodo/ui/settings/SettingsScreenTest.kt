/*
 * Exercises the settings screen: the appearance mode and its effect on the status bar and text
 * colors, bottom tab order, notification switches with the runtime permission flow and alarm
 * scheduling, data import, the tag organizer, quadrant ordering and hiding, clearing local data,
 * leaving local mode, and connection checks with sign-out against the Node stub. Each change is
 * checked on screen and in the preferences or services behind it, often by polling because writes
 * land later. Robolectric shadows provide the permission dialog's reply, scheduled alarms, and the
 * window insets controller.
 */
package com.evveza.itodo.ui.settings

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.TaskInput
import com.evveza.itodo.notif.TaskNotificationScheduler
import com.evveza.itodo.ui.habits.AppTabTest
import com.evveza.itodo.ui.theme.DarkColors
import com.evveza.itodo.ui.theme.Ink
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsScreenTest : AppTabTest() {
    private val app get() = ApplicationProvider.getApplicationContext<ITodoApplication>()
    private val prefs get() = container.prefs
    private val services get() = container.services

    /**
     * Matches the clickable node with this text, which is how a bottom-bar tab is found.
     */
    private fun tab(title: String) = rule.onNode(hasText(title) and hasClickAction())

    private fun openSettings() {
        openTab("设置")
        waitFor(hasText("主题模式"))
    }

    /**
     * Recreates without clearing preferences, so the new activity shows what was persisted.
     */
    private fun restart() {
        rule.activityRule.scenario.recreate()
        waitFor(hasText("更多") and hasClickAction())
    }

    private fun confirm(row: String, button: String) {
        rule.onNodeWithText(row).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText(button) and hasClickAction())
        // Row and button can share text, as with 退出本地模式. Of the clickable matches, the last one is
        // clicked, which the test relies on being the dialog's button.
        rule.onAllNodes(hasText(button) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    private fun lightStatusBar() = rule.activity.let {
        // Reports whether status-bar icons are set for a light background. Dark mode must report
        // false.
        WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars
    }

    @Test
    fun appearanceMenuOrderAndAbout() {
        enterLocalMode()
        data { createTask(TaskInput("交报告")) }
        openSettings()
        rule.onNodeWithText("主题模式").performClick()
        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()
        assertEquals("dark", runBlocking { prefs.appearanceFlow.first() })
        assertFalse(lightStatusBar())
        // 没给颜色的文字（标题「设置」）取深色配色的 onBackground，在深色底上可读
        val layouts = mutableListOf<TextLayoutResult>()
        // Excluding clickable nodes skips the 设置 tab and leaves the screen title.
        rule.onNode(hasText("设置") and !hasClickAction()).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(DarkColors.onBackground, layouts.single().layoutInput.style.color)

        // 底栏顺序：任务下移一位 → 日历在前，立即生效且重启后保持
        rule.onNodeWithText("底栏 Tab 顺序").performClick()
        waitFor(hasText("保存"))
        // Index 0 is the first row. Moving it down puts 日历 first, which the bounds check below
        // confirms.
        rule.onAllNodesWithContentDescription("下移")[0].performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        assertTrue(tab("日历").getBoundsInRoot().left < tab("任务").getBoundsInRoot().left)
        // 再次打开是保存后的顺序：第二项（任务）再下移一位
        rule.onNodeWithText("底栏 Tab 顺序").performClick()
        waitFor(hasText("保存"))
        // The orders follow from the stored result: tasks, calendar, eisenhower becomes calendar,
        // tasks, eisenhower, then calendar, eisenhower, tasks once the second row moves.
        rule.onAllNodesWithContentDescription("下移")[1].performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { runBlocking { prefs.loadMenuOrder() }.startsWith("calendar,eisenhower,tasks,") }
        // The version text sits at the bottom of the screen and is reached by scrolling.
        rule.onNodeWithText("1.0.0").performScrollTo().assertExists()

        restart()
        // After restart both dark mode and the tab order are still applied.
        assertFalse(lightStatusBar())
        assertTrue(tab("日历").getBoundsInRoot().left < tab("任务").getBoundsInRoot().left)
        // 浅色卡片上的任务标题仍是 Ink，不随深色底变浅
        tab("任务").performClick()
        waitFor(hasText("交报告"))
        layouts.clear()
        // The unmerged tree reaches the title's own text node instead of the merged row.
        rule.onNode(hasText("交报告"), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(Ink, layouts.single().layoutInput.style.color)
        openSettings()
        rule.onNodeWithText("深色").assertExists()
        // The row now shows 深色, and choosing 浅色 must switch the status bar back to light icons.
        rule.onNodeWithText("主题模式").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("浅色"))
        rule.onNodeWithText("浅色").performClick()
        rule.waitForIdle()
        assertTrue(lightStatusBar())
    }

    @Test
    fun notificationSwitches() {
        enterLocalMode()
        // 任务在清单里，不在任务页当前的收件箱视图中
        val task = runBlocking {
            services.createTask(TaskInput("交报告", dueDate = DateUtil.isoString(System.currentTimeMillis() + 86_400_000L), reminderType = 1,
                listId = services.createTaskList("工作").id))
        }
        openSettings()
        // 无权限：在系统弹窗里拒绝后仍为关，允许（系统先授予权限）则打开
        fun answer(label: String, result: Int) {
            // Tapping the switch starts the permission request activity. When the answer is to
            // allow, the shadow grants the permission before the reply is delivered.
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            // Delivers the dialog's reply, with the permission name and chosen result in the
            // result intent's extras.
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            rule.waitForIdle()
        }
        rule.onNodeWithText("专注通知").performClick()
        // The first tap turns focus notifications off. The next tap has no permission, so it goes
        // through the dialog.
        rule.waitUntil(5_000) { runBlocking { !prefs.focusNotificationsFlow.first() } }
        answer("专注通知", PackageManager.PERMISSION_DENIED)
        assertFalse(runBlocking { prefs.focusNotificationsFlow.first() })
        answer("专注通知", PackageManager.PERMISSION_GRANTED)
        rule.waitUntil(5_000) { runBlocking { prefs.focusNotificationsFlow.first() } }
        // 任务通知同样：两个都关掉、撤回权限后，在弹窗里允许
        rule.onNodeWithText("专注通知").performClick()
        rule.onNodeWithText("任务通知").performClick()
        rule.waitUntil(5_000) { runBlocking { !prefs.focusNotificationsFlow.first() && !prefs.taskNotificationsFlow.first() } }
        shadowOf(app as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        answer("任务通知", PackageManager.PERMISSION_GRANTED)
        // Enabling task notifications schedules exactly one alarm, for the only task with a
        // reminder.
        rule.waitUntil(5_000) { runBlocking { prefs.taskNotificationsFlow.first() } && alarms.scheduledAlarms.size == 1 }

        // The permission is granted again, so re-enabling focus notifications needs no dialog.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("专注通知").performClick()
        rule.waitUntil(5_000) { runBlocking { prefs.focusNotificationsFlow.first() } }

        // 任务通知关闭：已排的提醒被取消并记住关闭
        TaskNotificationScheduler.scheduleTaskReminders(app, listOf(task), true)
        assertEquals(1, alarms.scheduledAlarms.size)
        rule.onNodeWithText("任务通知").performClick()
        rule.waitUntil(5_000) { runBlocking { !prefs.taskNotificationsFlow.first() } }
        // 偏好先写入，取消在读完任务之后
        rule.waitUntil(5_000) { alarms.scheduledAlarms.isEmpty() }
        // 重新打开：全部未完成任务的提醒重新排上
        rule.onNodeWithText("任务通知").performClick()
        rule.waitUntil(5_000) { alarms.scheduledAlarms.size == 1 }
    }

    @Test
    fun importOrganizerQuadrantsClearAndExitLocalMode() {
        enterLocalMode()
        openSettings()
        // The import row is clicked through its semantics action after scrolling it into view.
        rule.onNodeWithText("导入数据").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("合并导入").performClick()
        // A merge import adds 4 tasks, 2 lists and 2 tags and skips none.
        waitFor(hasText("导入完成：新增 4 个任务，跳过 0 个；新建 2 个清单、2 个标签。"))
        rule.onNodeWithText("导入数据").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("覆盖导入").performClick()
        rule.waitUntil(10_000) { runBlocking { services.activeTasks().size } == 4 }
        // After an overwrite import the counts stay at 4, 2 and 2 instead of doubling, so
        // overwrite replaces the data.
        assertEquals(listOf(2, 2), runBlocking { listOf(services.taskLists().size, services.tags().size) })

        // 本地数据备份 → 整理面板：新建并删除标签
        rule.onNodeWithText("本地数据备份").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("新建标签"))
        rule.onNodeWithText("输入标签名").performTextReplacement("临时")
        rule.onNodeWithText("添加").performClick()
        // 输入框里也显示「临时」，等的是列表里的那一行
        waitFor(hasText("临时") and !hasSetTextAction())
        // 标签行按 services.tags() 的顺序排列，每行一个 ×
        rule.onAllNodesWithContentDescription("删除")[runBlocking { services.tags() }.indexOfFirst { it.name == "临时" }].performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(5_000) { runBlocking { services.tags().none { it.name == "临时" } } }
        // The back press closes the organizer panel.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()

        // 四象限排序与隐藏：第一项下移、隐藏最后一项 → 四象限页跟随
        rule.onNodeWithText("四象限排序与隐藏").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("四象限排序"))
        rule.onAllNodesWithContentDescription("下移")[0].performClick()
        rule.onAllNodesWithContentDescription("隐藏")[3].performClick()
        rule.onNodeWithText("保存").performClick()
        // The hidden quadrant is absent from the stored string, and the first one has moved to
        // second place.
        rule.waitUntil(5_000) { runBlocking { prefs.loadQuadrantOrder() } == "importantNotUrgent,urgentImportant,urgentNotImportant" }
        tab("四象限").performClick()
        waitFor(hasText("重要不紧急"))
        // Using <= also accepts equal tops, as when both headers sit side by side.
        assertTrue(rule.onNodeWithText("重要不紧急").getBoundsInRoot().top <= rule.onNodeWithText("重要且紧急").getBoundsInRoot().top)
        waitFor(hasText("不紧急不重要"), present = false)
        openSettings()
        // 再次打开：保存的顺序在前，隐藏的一项可重新显示
        rule.onNodeWithText("四象限排序与隐藏").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("四象限排序"))
        // Only the hidden quadrant has a 显示 button. Showing it again appends it to the end of the
        // saved order.
        rule.onNodeWithContentDescription("显示").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) {
            runBlocking { prefs.loadQuadrantOrder() } == "importantNotUrgent,urgentImportant,urgentNotImportant,notUrgentNotImportant"
        }

        confirm("清除本地数据", "清除")
        waitFor(hasText("已清除本地数据"))
        // Clearing empties both tasks and tags in storage.
        assertTrue(runBlocking { services.activeTasks().isEmpty() && services.tags().isEmpty() })
        confirm("退出本地模式", "退出本地模式")
        // Leaving local mode returns to the login screen's local-mode button.
        waitFor(hasText("本地模式（不登录，数据仅存本机）"))
    }

    @Test
    fun loginModeConnectionAndSignOut() {
        val port = freePort()
        startServer(port)
        // Registers on the stub and restarts signed in with that token.
        useServer(port, registerOnServer(port))
        openSettings()
        rule.onNodeWithText("测试连接").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("连接成功"))
        rule.onNodeWithText("Ping（网络探测）").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Ping 成功", substring = true))
        // With the server stopped, both ping and the connection test must report failure.
        stopServer()
        rule.onNodeWithText("Ping（网络探测）").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Ping 失败：", substring = true))
        rule.onNodeWithText("测试连接").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("连接失败：", substring = true))
        rule.onNodeWithText("服务器配置").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("当前生效地址：http://127.0.0.1:$port/api"))
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor(hasText("主题模式"))
        confirm("退出登录", "退出登录")
        // Signing out returns to the login screen.
        waitFor(hasText("本地模式（不登录，数据仅存本机）"))
    }
}
