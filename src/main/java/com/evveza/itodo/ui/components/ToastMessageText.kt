/*
 * Renders an in-app toast's text from a shared mutable state, white and centered below the status
 * bar inset. Reading value during composition makes this Text recompose whenever the state
 * changes.
 */
package com.evveza.itodo.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Toast 文本内容渲染，消息为空时显示空串。
 */
@Composable
fun ToastMessageText(visibleMessage: MutableState<String?>) {
    // A null message renders as an empty string, so the Text and its padding stay in the layout
    // and are not removed.
    Text(
        text = visibleMessage.value ?: "",
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}
