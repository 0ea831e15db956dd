/*
 * Stores false as the task-notification preference via container.prefs; must run inside a
 * coroutine.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

suspend fun disableTaskNotifications(container: AppContainer) {
    // 关闭任务通知偏好记录
    container.prefs.setTaskNotifications(false)
}
