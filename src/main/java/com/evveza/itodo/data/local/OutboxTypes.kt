/*
 * String constants naming eight record types. allRecordTypes gathers all eight in declaration
 * order for code that must visit every type.
 */
package com.evveza.itodo.data.local

object OutboxTypes {
    const val TASK_LIST = "TaskList"
    const val TAG = "Tag"
    const val TASK = "Task"
    const val TASK_TAG = "TaskTag"
    const val HABIT = "Habit"
    const val HABIT_LOG = "HabitLog"
    const val SEMESTER = "Semester"
    const val COURSE = "Course"

    /** 所有记录类型。 */
    val allRecordTypes = listOf(
        TASK_LIST, TAG, TASK, TASK_TAG, HABIT, HABIT_LOG, SEMESTER, COURSE,
    )
}
