/*
 * Keeps a Compose-observable list of habits plus loading and error state, and runs each operation
 * as a coroutine on the container's app scope. Every change first calls the matching service
 * method and then fetches the whole list again, so the screen shows what the service returns
 * rather than a local edit. On failure, error takes the exception message or a fixed fallback
 * text.
 */
package com.evveza.itodo.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitInput
import kotlinx.coroutines.launch

class HabitStore(private val container: AppContainer) {
    var habits by mutableStateOf<List<Habit>>(emptyList()); private set
    /**
     * Only load() sets this flag; the change methods run without touching it.
     */
    var isLoading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun load() {
        container.appScope.launch {
            isLoading = true
            // A successful load is the only place error is cleared, so an error from a change
            // method stays until the next load.
            try { habits = container.services.habits(); error = null }
            catch (e: Exception) { error = e.message ?: "加载习惯失败" }
            finally { isLoading = false }
        }
    }

    fun toggle(id: String) {
        container.appScope.launch {
            try {
                container.services.toggleHabit(id)
                // If this re-fetch throws after the toggle succeeded, error is set and habits
                // keeps the old list.
                habits = container.services.habits()
            } catch (e: Exception) { error = e.message ?: "打卡失败" }
        }
    }

    fun catchUp(id: String, date: String) {
        container.appScope.launch {
            try {
                container.services.catchUpHabit(id, date)
                habits = container.services.habits()
            } catch (e: Exception) { error = e.message ?: "补打卡失败" }
        }
    }

    fun add(input: HabitInput) {
        container.appScope.launch {
            try {
                container.services.createHabit(input)
                habits = container.services.habits()
            } catch (e: Exception) { error = e.message ?: "创建习惯失败" }
        }
    }

    fun update(id: String, input: HabitInput) {
        container.appScope.launch {
            try {
                container.services.updateHabit(id, input)
                habits = container.services.habits()
            } catch (e: Exception) { error = e.message ?: "更新习惯失败" }
        }
    }

    fun delete(id: String) {
        container.appScope.launch {
            try {
                container.services.deleteHabit(id)
                habits = container.services.habits()
            } catch (e: Exception) { error = e.message ?: "删除习惯失败" }
        }
    }
}
