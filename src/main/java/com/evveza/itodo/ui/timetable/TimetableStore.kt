package com.evveza.itodo.ui.timetable

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Course
import com.evveza.itodo.data.model.CourseInput
import com.evveza.itodo.data.model.Semester
import com.evveza.itodo.data.model.SemesterInput
import kotlinx.coroutines.launch

private class TimetableStore(private val container: AppContainer) {
    var courses by mutableStateOf<List<Course>>(emptyList())
    var semesters by mutableStateOf<List<Semester>>(emptyList())
    var isLoading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun load() {
        container.appScope.launch {
            isLoading = true
            try {
                // Courses stay ordered by day of week, then start time; every write below re-sorts
                // the same way so the order holds.
                courses = container.services.courses().sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                // If this call throws, courses keeps the newly loaded list while semesters keeps
                // its previous value.
                semesters = container.services.semesters()
                error = null
            } catch (exception: Exception) {
                error = exception.message ?: "无法加载课程表"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * onDone receives null on success, otherwise the exception message or a fixed fallback.
     */
    fun create(input: CourseInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                courses = (courses + container.services.createCourse(input))
                    .sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }

    fun update(course: Course, input: CourseInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                val updated = container.services.updateCourse(course.id, input)
                // The old entry is dropped by id and the server's copy appended, then re-sorted
                // because day or time may have changed.
                courses = (courses.filterNot { it.id == course.id } + updated)
                    .sortedWith(compareBy({ it.dayOfWeek }, { it.startTime }))
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }

    fun delete(course: Course, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                container.services.deleteCourse(course.id)
                // The local list changes only after the server delete succeeds, so a failure
                // leaves it untouched.
                courses = courses.filterNot { it.id == course.id }
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "删除失败")
            }
        }
    }

    fun createSemester(input: SemesterInput, onDone: (String?) -> Unit) {
        container.appScope.launch {
            try {
                // Semesters are appended in creation order and never sorted.
                semesters = semesters + container.services.createSemester(input.name, input.startDate, input.endDate)
                onDone(null)
            } catch (exception: Exception) {
                onDone(exception.message ?: "保存失败")
            }
        }
    }
}
