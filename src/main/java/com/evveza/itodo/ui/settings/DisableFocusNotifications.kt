/*
 * Stores false as the focus-notification preference via container.prefs; must run inside a
 * coroutine.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

suspend fun disableFocusNotifications(container: AppContainer) {
    container.prefs.setFocusNotifications(false)
}
