/*
 * Reads the stored menu order string from prefs, parses it, and publishes the resulting MenuTab
 * list into menuTabs, replacing the previous list.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.runtime.MutableState
import com.evveza.itodo.AppContainer
import com.evveza.itodo.ui.components.MenuTab

internal suspend fun loadMenuTabs(
    container: AppContainer,
    menuTabs: MutableState<List<MenuTab>>,
) {
    val raw = container.prefs.loadMenuOrder()
    menuTabs.value = parseMenuOrder(raw)
}
