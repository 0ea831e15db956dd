/*
 * Exercises the habit features of AppServices in local mode: creating and renaming, toggling
 * today's check-in, catching up a chosen day, reading the detail history, and deleting. It also
 * checks how week counts and date validation behave. Day keys come from DateUtil under the JVM
 * default time zone, so every test runs with the zone pinned before it and restored after it. One
 * test moves to a zone west of UTC to check the sixth day back.
 */
package com.evveza.itodo.data

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.local.LocalRepositoryException
import com.evveza.itodo.data.model.HabitInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.TimeZone

/** Runs in UTC+8, where the app's users are. */
class LocalHabitsTest : LocalModeTest() {
    private val zone = TimeZone.getDefault()

    @Before
    fun chinaTime() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun habitCheckInCatchUpAndDetail() = runBlocking {
        val habit = services.createHabit(HabitInput("早起", "daily", 7, "build"))
        assertEquals("每天早起", services.updateHabit(habit.id, HabitInput("每天早起", "daily", 7, "build")).name)

        val now = System.currentTimeMillis()
        val today = DateUtil.dateKey(now)
        val yesterday = DateUtil.dateKey(DateUtil.addDays(now, -1))
        // Each toggle flips today's check-in, so after three calls today is marked done.
        assertEquals(true, services.toggleHabit(habit.id).doneToday)
        assertEquals(false, services.toggleHabit(habit.id).doneToday)
        assertEquals(true, services.toggleHabit(habit.id).doneToday)
        // Catching up a day that is already logged removes it, returning doneToday false. The next
        // call on the same day adds it back.
        assertEquals(false, services.catchUpHabit(habit.id, today).doneToday)
        services.catchUpHabit(habit.id, today)
        // With today re-added and yesterday caught up, two consecutive days give a streak of 2.
        // Both days also count toward thisWeekCount.
        val caughtUp = services.catchUpHabit(habit.id, yesterday)
        assertEquals(listOf(2, 2), listOf(caughtUp.streak, caughtUp.thisWeekCount))

        val detail = services.habitDetail(habit.id)
        assertEquals(2, detail.habit.streak)
        // monthlyData is keyed by day key. logs are listed newest first.
        assertEquals(mapOf(today to true, yesterday to true), detail.monthlyData)
        assertEquals(listOf(today, yesterday), detail.logs.map { it.date })

        // After deletion the habit list is empty, so nothing else holds on to the habit.
        services.deleteHabit(habit.id)
        assertTrue(services.habits().isEmpty())
    }

    @Test
    fun weekCountsTheSixthDayBackWestOfUtc() = runBlocking {
        // Switching the zone inside the test overrides the Asia/Shanghai zone set in @Before. The
        // @After method still restores the original default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val habit = services.createHabit(HabitInput("散步", "daily", 7, "build"))
        // The day key is taken under the New York zone, six local days before now.
        val sixDaysAgo = DateUtil.dateKey(DateUtil.addDays(System.currentTimeMillis(), -6))
        val logged = services.catchUpHabit(habit.id, sixDaysAgo)
        // A log six days back still counts this week, so the week here is today plus the six days
        // before it.
        assertEquals(1, logged.thisWeekCount)
        assertEquals(listOf(sixDaysAgo), logged.weekLogs)
    }

    @Test
    fun futureOrMalformedDayIsRefused() = runBlocking {
        val habit = services.createHabit(HabitInput("读书", "daily", 7, "build"))
        val tomorrow = DateUtil.dateKey(DateUtil.addDays(System.currentTimeMillis(), 1))
        // Each pair holds an input day and the message expected for it: a future day key and a
        // string that is not a date are both refused.
        for ((date, message) in listOf(tomorrow to "不能为未来日期打卡", "昨天" to "日期格式无效")) {
            val e = assertThrows(LocalRepositoryException::class.java) { runBlocking { services.catchUpHabit(habit.id, date) } }
            assertEquals(message, e.message)
        }
        // Neither refused call left a log behind.
        assertEquals(0, services.habits().single().thisWeekCount)
    }
}
