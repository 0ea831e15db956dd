/*
 * Renders a reorderable list of menu tabs: one row per tab showing its icon and title, plus up and
 * down arrows. Every row reads and writes the same MutableState list. Each arrow click builds a
 * new list with that tab moved one place and assigns it back to the state, which recomposes the
 * rows in the new order. The arrows on the first and last rows are disabled and dimmed.
 */
package com.evveza.itodo.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY
import com.evveza.itodo.ui.components.MenuTab
import com.evveza.itodo.ui.theme.Neon

/**
 * The caller owns the state. The returned lambda only replaces its value with new lists and never
 * edits the held list in place.
 */
internal fun menuOrderRowContent(
    state: MutableState<List<MenuTab>>
): @Composable () -> Unit = {
    var order by state

    order.forEachIndexed { index, tab ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = TEXT_SECONDARY
            )
            // A Spacer sized only by its start padding, leaving a 10dp gap between the icon and
            // the title.
            Spacer(Modifier.padding(start = 10.dp))
            // Weight 1f gives the title all remaining width, which pushes the arrows to the end of
            // the row.
            Text(
                text = tab.title,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )

            // 上移
            val moveUp: () -> Unit = remember(index) {
                {
                    // Copies the list so that a new list is assigned to the state rather than the
                    // stored one being changed.
                    val newList = order.toMutableList()
                    // For example, with [A,B,C] and index 2, removeAt gives C and leaves [A,B],
                    // then add(1, C) yields [A,C,B].
                    newList.add(index - 1, newList.removeAt(index))
                    order = newList
                }
            }
            // Disabled on row 0, since index - 1 would be -1 and add would throw.
            Icon(
                imageVector = Icons.Rounded.KeyboardArrowUp,
                contentDescription = "上移",
                modifier = Modifier
                    .clickable(
                        enabled = index > 0,
                        onClick = moveUp
                    )
                    .padding(4.dp)
                    .size(22.dp),
                tint = if (index == 0) TEXT_SECONDARY.copy(alpha = 0.3f) else Neon
            )

            // 下移
            val moveDown: () -> Unit = remember(index) {
                {
                    val newList = order.toMutableList()
                    // For example, with [A,B,C] and index 0, removeAt gives A and leaves [B,C],
                    // then add(1, A) yields [B,A,C].
                    newList.add(index + 1, newList.removeAt(index))
                    order = newList
                }
            }
            // Disabled on the last row, because after removeAt the list is one shorter and index +
            // 1 would exceed its size.
            Icon(
                imageVector = Icons.Rounded.KeyboardArrowDown,
                contentDescription = "下移",
                modifier = Modifier
                    .clickable(
                        enabled = index < order.size - 1,
                        onClick = moveDown
                    )
                    .padding(4.dp)
                    .size(22.dp),
                tint = if (index == order.size - 1) TEXT_SECONDARY.copy(alpha = 0.3f) else Neon
            )
        }
    }
}
