/*
 * Persists the raw menu order first, then passes the same string to onMenuOrderChanged and shows a
 * confirmation toast.
 */
package com.evveza.itodo.ui.settings

import com.evveza.itodo.AppContainer

internal suspend fun saveMenuOrder(
    container: AppContainer,
    raw: String,
    onMenuOrderChanged: (String) -> Unit,
    onToast: (String) -> Unit,
) {
    container.prefs.setMenuOrder(raw)
    onMenuOrderChanged(raw)
    onToast("菜单顺序已保存")
}
