/*
 * Renders emoji icons and a picker for choosing one. EmojiIcon draws the given string as text, or
 * a tinted circle with an initial when no usable string is given. EmojiPickerGrid keeps the open
 * category as local state. It draws a row of category chips from the keys of EmojiIcons.categories
 * and lists that category's entries in a fixed grid. The caller holds the selection: it passes the
 * current value in as selected and receives taps through onSelect.
 */
package com.evveza.itodo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmojiIcon(
    text: String?,
    fallbackText: String,
    size: Int = 18,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty and whitespace-only text all take the fallback branch, so a value of "  "
        // shows the initial rather than blank space.
        if (!text.isNullOrBlank()) {
            Text(
                text = text,
                fontSize = size.sp,
            )
        } else {
            // No emoji set: show the first letter of the fallback text in a tinted circle
            Box(
                modifier = Modifier
                    .size(size.dp + 4.dp)
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // With the default size of 18, the circle is 22dp and the letter is 11sp. An empty
                // fallbackText yields an empty letter, which leaves only the circle.
                Text(
                    text = fallbackText.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = (size / 2 + 2).sp,
                )
            }
        }
    }
}

@Composable
fun EmojiPickerGrid(
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts on the first key in the map's iteration order, so categories needs at least one key
    // or first() throws. The choice survives recomposition but is lost when the picker leaves
    // composition.
    var category by remember { mutableStateOf(EmojiIcons.categories.keys.first()) }
    // A category with no entry in the map gives an empty grid instead of a null.
    val emojis = EmojiIcons.categories[category].orEmpty()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip only changes the local category and never calls onSelect.
            EmojiIcons.categories.keys.forEach { cat ->
                val bg = if (category == cat) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(bg)
                        .clickable { category = cat }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = cat,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // With eight fixed columns, a category of 20 emojis lays out as rows of 8, 8 and 4.
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
        ) {
            // A cell is highlighted when it equals selected, so the highlight moves only after the
            // caller feeds the tapped value back in. A selected emoji from another category leaves
            // no cell highlighted.
            items(emojis) { emoji ->
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(
                            color = if (selected == emoji) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                            } else {
                                Color.Transparent
                            },
                            shape = CircleShape,
                        )
                        .clickable { onSelect(emoji) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = emoji, fontSize = 20.sp)
                }
            }
        }
    }
}
