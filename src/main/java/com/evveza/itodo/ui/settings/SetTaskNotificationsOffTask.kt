/*
 * Turns task notifications off by writing false to the container's prefs when invoked.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

internal class SetTaskNotificationsOffTask(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.prefs.setTaskNotifications(false)
    }
}
