/*
 * Turns task notifications on by writing true to the container's prefs when invoked.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

internal class SetTaskNotificationsOnTask(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.prefs.setTaskNotifications(true)
    }
}
