/*
 * Runs one semester and one course through create, list, update and delete via AppServices in
 * local mode, then checks that updating a missing course is refused with a message.
 */
package com.evveza.itodo.data

import com.evveza.itodo.data.local.LocalRepositoryException
import com.evveza.itodo.data.model.CourseInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalTimetableTest : LocalModeTest() {

    @Test
    fun semestersAndCourses() = runBlocking {
        val semester = services.createSemester("2026 秋季学期", "2026-09-01", "2027-01-15")
        assertEquals(listOf("2026 秋季学期"), services.semesters().map { it.name })

        // The course starts without a location. The update below sets one.
        val input = CourseInput("高等数学", 1, "08:00", "09:40", location = null, teacher = "王老师", color = "#4A90E2", semesterId = semester.id)
        val course = services.createCourse(input)
        // copy changes only the day, the times and the location. The teacher and the semester id
        // carry over, and the assert checks that they are kept.
        services.updateCourse(course.id, input.copy(dayOfWeek = 3, startTime = "10:00", endTime = "11:40", location = "A101"))
        val stored = services.courses().single()
        assertEquals(listOf(3, "10:00", "11:40", "A101", "王老师", semester.id), listOf(stored.dayOfWeek, stored.startTime, stored.endTime, stored.location, stored.teacher, stored.semesterId))

        // The course is deleted before its semester, and both lists then read back empty.
        services.deleteCourse(course.id)
        services.deleteSemester(semester.id)
        assertTrue(services.courses().isEmpty())
        assertTrue(services.semesters().isEmpty())

        // Appending a suffix gives an id that was never created, so the call must hit the
        // missing-course path.
        val e = assertThrows(LocalRepositoryException::class.java) { runBlocking { services.updateCourse(course.id + "x", input) } }
        assertEquals("课程不存在", e.message)
    }
}
