package com.evveza.itodo.data.local

import com.evveza.itodo.data.model.Task

/** 所有 task 比较结果都相等，排序后保持原有顺序。 */
fun listTasksComparator(): Comparator<Task> = compareBy { 0 }
