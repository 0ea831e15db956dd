/*
 * Writes every screen setting through one AppPrefs instance, then reads each back through a new
 * instance. This shows the values live in the DataStore, not in the object that wrote them. Some
 * settings are read through flows (their first emission) and others through load functions.
 * Setting two nullable ids to null removes them. The DataStore is shared across tests in the JVM,
 * so it is cleared after each one.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    /**
     * Robolectric's Application, which owns the dataStore read by AppPrefs.
     */
    private val app = RuntimeEnvironment.getApplication()

    // DataStore 是进程级单例，同一 JVM 里后续的测试会读到这里写入的设置：测完清空
    @After
    fun clear() { runBlocking { app.dataStore.edit { it.clear() } } }

    /** 各屏读取的设置：写入后由新的 AppPrefs（如重启后）读回。 */
    @Test
    fun screenSettingsSurviveRestart() = runBlocking {
        // run applies every setter on a single instance. Each setter returns only after its write,
        // because the block runs inside runBlocking.
        AppPrefs(app).run {
            setAppearance(AppPrefs.Appearance.DARK)
            setMenuOrder("settings,tasks,calendar")
            setTaskNotifications(false)
            setFocusNotifications(false)
            setCalendarMonthList(true)
            setCalendarWeekGrid(true)
            setEisenhowerGrid(true)
            setQuadrantOrder("4,3,2,1")
            setFocusDefaultMinutes(45)
            setFocusDefaultCountUp(true)
            // Focus records are stored as a raw JSON string and must come back unchanged.
            saveFocusRecords("""[{"minutes":45}]""")
            setAnniversarySort("daysDesc")
            setTaskListSort("priority")
            // The offset is a pair of floats, and a negative value must survive the round trip.
            setFabOffset(12.5f, -3f)
            setQuickAddLastList("l1")
            setDefaultListId("l2")
            setPomodoro(50, 10)
        }
        // This fresh instance stands in for the app after a restart.
        val p = AppPrefs(app)
        // Appearance is read as the flow's first emission. Menu order is checked both through its
        // load function and through its flow.
        assertEquals(AppPrefs.Appearance.DARK, p.appearanceFlow.first())
        assertEquals("settings,tasks,calendar", p.loadMenuOrder())
        assertEquals("settings,tasks,calendar", p.menuOrderFlow.first())
        assertEquals(false, p.taskNotificationsFlow.first())
        assertEquals(false, p.focusNotificationsFlow.first())
        assertEquals(true, p.calendarMonthListFlow.first())
        assertEquals(true, p.calendarWeekGridFlow.first())
        assertEquals(true, p.loadEisenhowerGrid())
        assertEquals("4,3,2,1", p.loadQuadrantOrder())
        assertEquals(45, p.loadFocusDefaultMinutes())
        assertEquals(true, p.loadFocusDefaultCountUp())
        assertEquals("""[{"minutes":45}]""", p.loadFocusRecords())
        assertEquals("daysDesc", p.loadAnniversarySort())
        assertEquals("priority", p.loadTaskListSort())
        // The offset returns as a Pair, so Pair equality compares both floats.
        assertEquals(12.5f to -3f, p.fabOffset())
        assertEquals("l1", p.quickAddLastList())
        assertEquals("l2", p.defaultListId())
        assertEquals(50 to 10, p.pomodoroMinutes())

        // null 清除：不留空值
        p.setQuickAddLastList(null)
        p.setDefaultListId(null)
        // Each null write is checked through another fresh instance, so the removal is shown to
        // reach storage.
        assertEquals(null, AppPrefs(app).quickAddLastList())
        assertEquals(null, AppPrefs(app).defaultListId())
    }
}
