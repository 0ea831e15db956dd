package com.evveza.itodo.ui.calendar

import com.evveza.itodo.data.model.Task

/** A single day-cell segment of a task spanning [startCol] for [span] columns. */
internal class DaySeg(val task: Task, val startCol: Int, val span: Int)
