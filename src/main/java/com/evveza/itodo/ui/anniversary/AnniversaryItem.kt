/*
 * Pairs a task with its next occurrence time and days remaining.
 */
package com.evveza.itodo.ui.anniversary

import com.evveza.itodo.data.model.Task

data class AnniversaryItem(val task: Task, val nextDate: Long, val daysLeft: Int)
