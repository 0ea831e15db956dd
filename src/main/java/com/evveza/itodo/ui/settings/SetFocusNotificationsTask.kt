/*
 * Saves the focus-notifications preference through the container's prefs, using the flag passed at
 * construction.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

internal class SetFocusNotificationsTask(
    private val container: AppContainer,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        container.prefs.setFocusNotifications(enabled)
    }
}
