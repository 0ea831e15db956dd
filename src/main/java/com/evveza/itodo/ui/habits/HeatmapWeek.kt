/*
 * Draws one heatmap column, the week at the given index, as 12 dp squares stacked with 3 dp gaps.
 * heatFillLevel scales each day's count against maxCount into a palette index, and future days get
 * a faded first palette colour.
 */
package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.HeatmapWeek(weeks: List<List<HeatCell>>, maxCount: Int, index: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The first week may be partial; empty boxes fill it up to seven rows.
        val padding = if (index == 0) 7 - weeks[index].size else 0
        // A first week of 3 days gets 4 blank boxes above it, so its days sit in the same rows as
        // later full weeks.
        repeat(padding) { Box(Modifier.size(12.dp)) }
        weeks[index].forEach { heatCell ->
            val level = heatFillLevel(maxCount, heatCell.count)
            Box(
                Modifier.size(12.dp).background(
                    if (heatCell.isFuture) HEAT_PALETTE[0].copy(0.4f) else HEAT_PALETTE[level],
                    RoundedCornerShape(2.5.dp)
                )
            )
        }
    }
}
