/*
 * Shows the three appearance choices (system, light, dark) as full-width tappable rows in a
 * column. The row whose key equals appearance.value is drawn in Neon with a check icon, and the
 * other rows are drawn in Ink. Tapping a row saves that key through container.prefs on the given
 * scope and sets showAppearance to false.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.AppContainer
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 外观选项
@Composable
internal fun AppearanceOptions(
    scope: CoroutineScope,
    container: AppContainer,
    showAppearance: MutableState<Boolean>,
    appearance: State<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each pair maps the stored key to its label. Only the key is saved and compared. For
        // example, if appearance.value is "dark", only the third row is highlighted. A stored
        // value matching no key highlights none.
        listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (value, name) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The save is launched asynchronously, so showAppearance changes before
                        // the write finishes. The highlight only moves once appearance reflects
                        // the new value.
                        scope.launch { container.prefs.setAppearance(value) }
                        showAppearance.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    name,
                    fontSize = 15.sp,
                    color = if (appearance.value == value) Neon else Ink,
                )
                // The weighted spacer pushes the check icon to the row's far edge.
                Spacer(Modifier.weight(1f))
                if (appearance.value == value) Icon(
                    Icons.Rounded.Check, null,
                    tint = Neon, modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
