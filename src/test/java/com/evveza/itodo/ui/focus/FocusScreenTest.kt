/*
 * Exercises the focus tab: countdown and count-up sessions, the records saved for them, completion
 * notifications, and default-minute settings. Time moves with the Compose test main clock instead
 * of real waiting. Records are read straight from FocusRecordStore, and notifications from
 * Robolectric's shadow NotificationManager. The notification permission is granted through the
 * shadow application before a session, so the posting path can run.
 */
package com.evveza.itodo.ui.focus

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evveza.itodo.ITodoApplication
import com.evveza.itodo.ui.habits.AppTabTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FocusScreenTest : AppTabTest() {
    private val app get() = ApplicationProvider.getApplicationContext<ITodoApplication>()

    private fun openFocusTab() {
        // Local mode is entered only when it is not already on. This lets the helper serve both a
        // fresh test and the reopening after recreation, where the container keeps the flag.
        if (!container.localMode) enterLocalMode()
        openTab("专注")
        rule.onNodeWithText("开始专注").assertExists()
    }

    /**
     * Loads the stored records on each call, so every assertion sees what is persisted at that
     * moment.
     */
    private fun records() = FocusRecordStore.load(container)

    /**
     * Returns every notification posted to the shadow manager so far.
     */
    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun countDownFinishesSavesRecordHidesBarAndNotifies() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openFocusTab()
        rule.onNodeWithText("自定义分钟").performTextInput("1")
        rule.onNodeWithText("开始专注").performClick()
        rule.waitForIdle()
        // 专注中：标签栏与添加按钮隐藏
        rule.onNode(hasText("日历") and hasClickAction()).assertDoesNotExist()
        rule.onNodeWithContentDescription("新建任务").assertDoesNotExist()

        // Advancing 61 s is one second past the one-minute countdown, which lets it finish.
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitForIdle()
        // One record is saved, with 1 minute and mode countDown.
        assertEquals(listOf(1 to "countDown"), records().map { it.durationMinutes to it.mode })
        rule.onNodeWithText("今日专注 1 分钟").assertExists()
        rule.onNode(hasText("日历") and hasClickAction()).assertExists()
        assertEquals(1, notifications().size)

        // 重启后记录仍在
        rule.activityRule.scenario.recreate()
        openFocusTab()
        rule.onNodeWithText("今日专注 1 分钟").assertExists()
    }

    @Test
    fun countUpStopSavesModeAndNoNotificationWhenSwitchedOff() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Focus notifications are switched off in preferences before the tab opens.
        runBlocking { container.prefs.setFocusNotifications(false) }
        openFocusTab()
        rule.onNodeWithText("正计时").performClick()
        rule.onNodeWithText("开始专注").performClick()
        // A 125 s count-up is saved as 2 minutes, so the extra 5 seconds are dropped.
        rule.mainClock.advanceTimeBy(125_000)
        rule.onNodeWithText("结束专注").performClick()
        rule.waitForIdle()
        assertEquals(listOf(2 to "countUp"), records().map { it.durationMinutes to it.mode })

        // 倒计时结束，但专注通知已关：不发通知
        rule.onNodeWithText("倒计时").performClick()
        rule.onNodeWithText("自定义分钟").performTextInput("1")
        rule.onNodeWithText("开始专注").performClick()
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitForIdle()
        // The countdown still saves a second record, but with notifications off nothing is posted.
        assertEquals(2, records().size)
        assertEquals(0, notifications().size)
    }

    @Test
    fun defaultsApplyToIdleTimerSurviveRestartAndLeaveRunningSessionAlone() {
        // Opens the defaults dialog, increments the default minutes once, and saves.
        fun changeDefaultMinutesByOne() {
            rule.onNodeWithContentDescription("默认设置").performClick()
            waitFor(hasText("+"))
            rule.onNodeWithText("+").performClick()
            rule.onNodeWithText("保存").performClick()
            rule.waitForIdle()
        }
        openFocusTab()
        changeDefaultMinutesByOne()
        // One increment moves the idle timer to 26:00.
        waitFor(hasText("26:00"))
        // 进行中的会话不受默认值变化影响
        rule.onNodeWithText("开始专注").performClick()
        changeDefaultMinutesByOne()
        // After a second increment the running session still reads 26 minutes.
        rule.onNodeWithText("倒计时 26 分钟").assertExists()
        rule.onNodeWithText("结束专注").performClick()

        rule.activityRule.scenario.recreate()
        openFocusTab()
        // The second increment, made during the session, was still stored and shows as 27:00 after
        // recreation.
        waitFor(hasText("27:00"))
    }
}
