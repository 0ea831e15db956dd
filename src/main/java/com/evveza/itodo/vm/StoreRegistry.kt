/*
 * Keeps one TaskStore and one HabitStore per AppSession, building them on install and handing them
 * out through the accessor functions.
 */
package com.evveza.itodo.vm

import com.evveza.itodo.AppContainer
import com.evveza.itodo.session.AppSession

object StoreRegistry {
    var session: AppSession? = null
    var tasks: TaskStore? = null
    var habits: HabitStore? = null

    fun install(session: AppSession, container: AppContainer) {
        // Reinstalling the same session instance, compared by identity, keeps the existing stores;
        // a different session replaces both.
        if (StoreRegistry.session === session) return
        StoreRegistry.session = session
        tasks = TaskStore(container).also { it.loadMetadata() }
        habits = HabitStore(container)
    }

    fun tasks() = tasks ?: error("StoreRegistry 未初始化")
    fun habits() = habits ?: error("StoreRegistry 未初始化")
}
