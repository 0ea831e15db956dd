/*
 * Declares the Room database over nine entity tables, from tasks, lists and tags through the
 * outbox, habits, habit logs, semesters and courses. It exposes one DAO per table, and all reads
 * and writes go through those DAOs.
 */
package com.evveza.itodo.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Any column change in a listed entity needs version raised past 11. With exportSchema off, Room
 * writes no schema history file.
 */
@Database(
    entities = [
        TaskListRow::class, TagRow::class, TaskRow::class,
        TaskTagRow::class, OutboxRow::class,
        HabitRow::class, HabitLogRow::class, SemesterRow::class,
        CourseRow::class,
    ],
    version = 11,
    exportSchema = false,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun taskListDao(): TaskListDao
    abstract fun taskDao(): TaskDao
    abstract fun tagDao(): TagDao
    abstract fun taskTagDao(): TaskTagDao
    abstract fun outboxDao(): OutboxDao
    abstract fun habitDao(): HabitDao
    abstract fun habitLogDao(): HabitLogDao
    abstract fun semesterDao(): SemesterDao
    abstract fun courseDao(): CourseDao
}
