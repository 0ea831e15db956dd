package com.evveza.itodo.ui.tasks

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private class TaskFormMeasurePolicy(private val repeatExtraPx: Int) : MeasurePolicy {
    /**
     * Expects children ordered title, memo row, time, metadata, then an optional repeat section.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight

        val titleP  = measurables[0].measure(Constraints(maxWidth = w))
        val timeP   = measurables[2].measure(Constraints(maxWidth = w))
        val metaP   = measurables[3].measure(Constraints(maxWidth = w))

        // The memo row takes the remaining height, reduced by the expanded repeat section,
        // clamped between 100dp and 320dp.
        val fixedH = titleP.height + timeP.height + metaP.height + repeatExtraPx
        // At density 1, h = 900 and fixedH = 300 give 592, clamped to 320; an unbounded height
        // also yields 320.
        val memoH = (h - fixedH - 8.dp.roundToPx()).coerceIn(100.dp.roundToPx(), 320.dp.roundToPx())
        
        // Measured last because its height depends on the other rows; width and height are both
        // exact.
        val rowP    = measurables[1].measure(Constraints(w, w, memoH, memoH))
        val repeatP = measurables.getOrNull(4)?.measure(Constraints(maxWidth = w))

        // Repeat is excluded here; repeatExtraPx already shrank the memo row to leave it room.
        val height = (titleP.height + rowP.height + timeP.height + metaP.height).coerceAtMost(h)
        return layout(w, height) {
            titleP.placeRelative(0, 0)
            rowP.placeRelative(0, titleP.height)
            timeP.placeRelative(0, titleP.height + rowP.height)

            // Metadata sits at the bottom edge
            val metaY = height - metaP.height
            metaP.placeRelative(0, metaY)
            
            if (repeatP != null) {
                // Place repeat just above the bottom metadata area
                repeatP.placeRelative(0, metaY - repeatP.height - 4.dp.roundToPx())
            }
        }
    }
}
