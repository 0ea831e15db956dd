/*
 * Persists a sort choice by storing the option's raw value through the app container's
 * preferences.
 */
package com.evveza.itodo.ui.tasks

import com.evveza.itodo.AppContainer

/** 保存所选的排序方式。 */
suspend fun saveTaskSort(
    container: AppContainer,
    option: TaskSortOption,
) {
    container.prefs.setTaskListSort(option.raw)
}
