/*
 * Shows one settings row per quadrant spec, with a colour dot, title and subtitle, and controls to
 * hide or show it and to move it up or down. The caller passes in two MutableState holders: the
 * display order and the hidden set. A tap never edits a collection in place. It builds a new list
 * or set and assigns it back, so any composable reading those states recomposes. The two states
 * are independent, so a hidden spec keeps its place in the order.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.eisenhower.QuadrantSpec
import com.evveza.itodo.ui.theme.Neon

/**
 * Holds no state of its own; both holders belong to the caller, and this class only replaces their
 * values.
 */
class QuadrantOrderItems(
    private val order: MutableState<List<QuadrantSpec>>,
    private val hidden: MutableState<Set<QuadrantSpec>>,
) {
    @Composable
    fun Content() {
        // Rows are rebuilt from order.value on each recomposition, and each click lambda captures
        // the row's index from that pass.
        order.value.forEachIndexed { index, spec ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // RoundedCornerShape(50) means 50 percent corners, so the 10dp box draws as a
                // circle.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(spec.color, RoundedCornerShape(50))
                )
                Spacer(Modifier.padding(start = 10.dp))
                // Weight 1f takes the leftover width, which pushes the three icons to the row's
                // end.
                Column(
                    Modifier.weight(weight = 1f, fill = true),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        spec.title,
                        fontSize = 15.sp
                    )
                    Text(
                        spec.subtitle,
                        color = TEXT_SECONDARY,
                        fontSize = 12.sp
                    )
                }
                // 隐藏的象限仍可排序，保存时不写入顺序，四象限页便不显示它。
                val isHidden = spec in hidden.value
                // The contentDescription names the action a tap performs, not the current state.
                Icon(
                    if (isHidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = if (isHidden) "显示" else "隐藏",
                    modifier = Modifier
                        .clickable { hidden.value = if (isHidden) hidden.value - spec else hidden.value + spec }
                        .padding(4.dp)
                        .size(22.dp),
                    tint = if (isHidden) TEXT_SECONDARY else Neon
                )
                // Disabled and dimmed on the first row, because add(index - 1) would get -1 and
                // throw.
                Icon(
                    Icons.Rounded.KeyboardArrowUp,
                    contentDescription = "上移",
                    modifier = Modifier
                        .clickable(enabled = index > 0) {
                            // Removing and reinserting one slot earlier swaps with the neighbour.
                            // For example, index 2 in [A,B,C,D] gives [A,B,D] after removeAt, then
                            // [A,C,B,D].
                            val newList = order.value.toMutableList()
                            val item = newList.removeAt(index)
                            newList.add(index - 1, item)
                            // Assigning a fresh list makes the state register the change.
                            order.value = newList
                        }
                        .padding(4.dp)
                        .size(22.dp),
                    tint = if (index == 0) TEXT_SECONDARY.copy(alpha = 0.3f) else Neon
                )
                // Disabled on the last row, because after removeAt the list is one shorter and
                // add(index + 1) would be out of bounds.
                Icon(
                    Icons.Rounded.KeyboardArrowDown,
                    contentDescription = "下移",
                    modifier = Modifier
                        .clickable(enabled = index < order.value.size - 1) {
                            // For example, index 1 in [A,B,C,D] gives [A,C,D] after removeAt, then
                            // [A,C,B,D] after insertion at 2.
                            val newList = order.value.toMutableList()
                            val item = newList.removeAt(index)
                            newList.add(index + 1, item)
                            order.value = newList
                        }
                        .padding(4.dp)
                        .size(22.dp),
                    tint = if (index == order.value.size - 1) TEXT_SECONDARY.copy(alpha = 0.3f) else Neon
                )
            }
        }
    }
}
