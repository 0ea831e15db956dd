/*
 * Drives the real UI from a fresh start into local mode, then to Settings, and taps the two
 * reminder self-test rows. The immediate test must post exactly one titled notification. The
 * delayed test must schedule one alarm within the next 10 seconds. Firing that alarm and running
 * the main looper must post a second notification. Notifications and alarms are read from
 * Robolectric shadows.
 */
package com.evveza.itodo.notif

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import com.evveza.itodo.MainActivity
import com.evveza.itodo.data.prefs.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 设置 → 提醒测试：立即一条通知；10 秒后的闹钟触发后再一条。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReminderSelfTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter because rule.activity is only available once the rule has launched the
     * activity.
     */
    private val app get() = rule.activity.application

    @Before
    fun freshInstall() {
        // Grants the notification permission and clears preferences. It then recreates the
        // activity, so the screen starts from default settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { app.dataStore.edit { it.clear() } }
        rule.activityRule.scenario.recreate()
    }

    /**
     * Polls for up to 10 seconds until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the titles of every notification posted through the shadow NotificationManager so far.
     */
    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun selfTestFromSettings() {
        waitFor(hasText("本地模式", substring = true))
        // Tapping the local-mode entry on the first screen enters the app without a server.
        rule.onNodeWithText("本地模式", substring = true).performClick()
        waitFor(hasText("更多"))
        // The same text can sit in nodes that are not clickable. Requiring a click action picks
        // the tappable item.
        rule.onNode(hasText("更多") and hasClickAction()).performClick()
        rule.waitForIdle()
        rule.onNode(hasText("设置") and hasClickAction()).performClick()
        waitFor(hasText("主题模式"))
        // 行在列表底部时被悬浮标签栏盖住，直接触发行的点击动作

        rule.onNodeWithText("发送测试通知").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("已发送测试通知"))
        // The immediate test has posted exactly one notification at this point.
        assertEquals(listOf("提醒测试 ✓"), titles())

        rule.onNodeWithText("10 秒后测试提醒").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("已安排，10 秒后提醒"))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one alarm is expected, the one the delayed test scheduled.
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time must lie between now and 10 seconds ahead.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..10_000)
        // fireAlarm delivers the alarm's intent. Idling the main looper then runs the receiver,
        // which posts the notification.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // This checks membership rather than equality, because the first test notification is
        // still in the list.
        assertTrue("提醒测试 ✓（闹钟链路正常）" in titles())
    }
}
