/*
 * Lays out the remaining tabs as an equal-width second row. It reports its own height to the
 * caller through a callback, as 0 dp while collapsed. Each tab is marked as a second-line item and
 * highlights when it equals the selected tab.
 */
package com.evveza.itodo.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * onSizeChanged sits before padding, so the reported height includes the 6 dp top and bottom
 * padding. For example, 40 dp tabs give 52 dp. The callback runs only when the measured size
 * changes.
 */
@Composable
internal fun AnimatedVisibilityScope.GlassTabBarRestContent(
    rest: List<MenuTab>,
    selected: MenuTab,
    onSelect: (MenuTab) -> Unit,
    expanded: Boolean,
    density: Density,
    onExtraHeightChange: (Dp) -> Unit,
) {
    // 测量额外行高度
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { size ->
                onExtraHeightChange(if (expanded) with(density) { size.height.toDp() } else 0.dp)
            }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f splits the width evenly. Four tabs each get a quarter of the width left after
        // 8 dp of horizontal padding. An empty list leaves only the padding.
        rest.forEach { tab ->
            TabItem(
                tab = tab,
                selected = selected == tab,
                onClick = onSelect,
                isSecondLine = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
