/*
 * Edit transform that stores the task list sort string as given, with no check against known sort
 * values.
 */
package com.evveza.itodo.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTaskListSortEdit(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.set(AppPrefs.Keys.TASK_LIST_SORT, value)
    }
}
