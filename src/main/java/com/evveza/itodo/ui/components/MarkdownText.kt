/*
 * Renders a Markdown-like string as a Compose column, one row at a time. The input is split on
 * newlines, and a fixed-order chain of regex checks classifies each line as an image, a heading, a
 * done or open to-do, a bullet, a numbered item, a quote or plain text. Every text-bearing branch
 * passes its content through inlineAnnotated for bold, italic, code, strike-through and link
 * spans. List-like rows share the CheckRow marker layout, and image references go to
 * MarkdownImage, which decodes local URIs or falls back to a text label.
 */
package com.evveza.itodo.ui.components

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** `img` 单行占位（整行就是一张图）：`![alt](urlOrUri)`。 */
private val IMAGE_LINE = Regex("^!\\[([^\\]]*)\\]\\(([^)]*)\\)$")

/** 行内图片 token：`![alt](urlOrUri)`，用于一行内混排图与文字。 */
private val IMAGE_TOKEN = Regex("!\\[(.*?)\\]\\((.*?)\\)")

// --- 块级正则 ---
private val HEADING = Regex("^(#{1,3})\\s+(.*)$")
/**
 * Must be tested before BULLET, because "- [x] foo" also matches the bullet pattern. IGNORE_CASE
 * lets "[X]" count as done too.
 */
private val CHECK_DONE = Regex("^[-*]\\s+\\[x]\\s+(.*)$", RegexOption.IGNORE_CASE)
/**
 * The brackets must hold exactly one space, so "- [] foo" is not a to-do and falls through to the
 * bullet branch with "[] foo" as its text.
 */
private val CHECK_TODO = Regex("^[-*]\\s+\\[ ]\\s+(.*)$")
private val BULLET = Regex("^[-*]\\s+(.*)$")
/**
 * Accepts either "." or "、" after the digits, but the rendered marker always uses "." (see the
 * ordered branch).
 */
private val ORDERED = Regex("^(\\d+)[.、]\\s+(.*)$")
private val QUOTE = Regex("^>\\s?(.*)$")

// --- 行内正则（组：1=粗体 2=粗体内容 3=斜体 4=斜体内容 5=代码 6=代码内容 7=删除线 8=删除线内容 9=链接 10=文字 11=url）---
private val INLINE = Regex(
    "(\\*\\*(.+?)\\*\\*)" + // 1-2 粗体
        "|(\\*(.+?)\\*)" + // 3-4 斜体
        "|(`([^`]+)`)" + // 5-6 行内代码
        "|(~~(.+?)~~)" + // 7-8 删除线
        "|(\\[(.+?)]\\((.+?)\\))" // 9-11 链接 [文字](url)；裸 URL 不自动高亮
)

/**
 * 轻量、无依赖的 Markdown "轻排版"渲染器。
 *
 * 目标不是做一个符合 CommonMark 的完整解析器（那需要列表类型解析、引用嵌套、表格等，
 * 太重），而是覆盖最常见的语法，把它们"看起来像 Markdown"而不是显示成一坨星号：
 *
 * - **块级**：`#`/`##`/`###` 标题、`-`/`*` 无序列表、`1.` 有序列表、`- [ ]`/`- [x]` 待办、`> ` 引用、`![alt](url)` 图片；
 * - **行内**：`**粗体**`、`*斜体*`、`` `代码` ``、`~~删除线~~`、`[文字](url)` 链接。
 *
 * 颜色参数可由调用方指定。开 [scroll] 后整体可纵向滚动，不开则随父容器伸缩。
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF6B6B70),
    accent: Color = Color(0xFF007AFF),
    baseFontSize: Int = 14,
    scroll: Boolean = false
) {
    // Passed down to inlineAnnotated as the background of inline code spans.
    val codeBg = Color(0x14808080) // 淡淡的代码块底色
    val style = SpanStyle(color = color, fontSize = baseFontSize.sp)
    // Splits only on '\n'. A trailing '\r' from CRLF input is removed later by trimEnd.
    val lines = remember(markdown) { markdown.split('\n') }
    val scrollMod = if (scroll) {
        Modifier.verticalScroll(rememberScrollState())
    } else {
        Modifier
    }
    Column(modifier = modifier.then(scrollMod), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lines.forEachIndexed { index, raw ->
            val line = raw.trimEnd()
            when {
                // A blank first line skips this branch, reaches the plain-text branch below and
                // renders an empty Text.
                line.isBlank() && index > 0 -> Spacer(Modifier.height(6.dp)) // 空行→一点间距
                else -> {
                    // Branch order decides precedence: any line containing an image token is
                    // handled by the image branches, so "# ![a](b)" shows "# " as plain text above
                    // the image instead of a heading.
                    when {
                        // 整行就是一张图：![alt](url)
                        IMAGE_LINE.matchEntire(line.trim()) != null -> {
                            // The condition's match result is not kept, so it is computed again;
                            // the non-null assertion holds because the same input just matched.
                            val m = IMAGE_LINE.matchEntire(line.trim())!!
                            MarkdownImage(
                                ref = m.groupValues[2].trim(),
                                alt = m.groupValues[1],
                                modifier = Modifier.padding(top = 2.dp, bottom = 2.dp)
                            )
                        }
                        // Example: "a ![x](p) b" becomes Text "a ", then an image, then Text " b".
                        // Each piece is its own child of the Column, so images sit between text
                        // rows rather than inline.
                        IMAGE_TOKEN.containsMatchIn(line) -> {
                            // 一行内混排多个图与文字：按图片 token 切分，文字走 inlineAnnotated，
                            // 图片占整行。
                            var lastEnd = 0
                            IMAGE_TOKEN.findAll(line).forEach { tk ->
                                if (tk.range.first > lastEnd) {
                                    val txt = line.substring(lastEnd, tk.range.first)
                                    if (txt.isNotBlank()) Text(inlineAnnotated(txt, style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                                }
                                MarkdownImage(
                                    ref = tk.groupValues[2].trim(),
                                    alt = tk.groupValues[1],
                                    modifier = Modifier.padding(top = 2.dp, bottom = 2.dp)
                                )
                                // Moves the cursor past the closing ")" so the next slice starts
                                // right after this token.
                                lastEnd = tk.range.last + 1
                            }
                            if (lastEnd < line.length) {
                                val tail = line.substring(lastEnd)
                                if (tail.isNotBlank()) Text(inlineAnnotated(tail, style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                            }
                        }
                        HEADING.containsMatchIn(line) -> {
                            val m = HEADING.find(line)!!
                            // The count of '#' is 1 to 3. With baseFontSize 14 the sizes are 18,
                            // 16 and 15 sp. "####" fails the pattern, because a fourth '#' is not
                            // whitespace, and renders as plain text.
                            val level = m.groupValues[1].length
                            val size = when (level) {
                                1 -> (baseFontSize + 4).sp
                                2 -> (baseFontSize + 2).sp
                                else -> (baseFontSize + 1).sp
                            }
                            Text(
                                inlineAnnotated(m.groupValues[2], style, codeBg, accent),
                                color = color,
                                fontSize = size,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = if (index > 0) 4.dp else 0.dp)
                            )
                        }
                        // Done to-dos use the accent-tinted "✓" marker and a struck-through, grey
                        // text request.
                        CHECK_DONE.containsMatchIn(line) -> {
                            val m = CHECK_DONE.find(line)!!
                            CheckRow(marker = "✓", tint = accent) {
                                Text(inlineAnnotated(m.groupValues[1], style, codeBg, accent), color = Color(0xFF9B9BA1), fontSize = baseFontSize.sp, textDecoration = TextDecoration.LineThrough) // 完成 → 灰+划线
                            }
                        }
                        CHECK_TODO.containsMatchIn(line) -> {
                            val m = CHECK_TODO.find(line)!!
                            CheckRow(marker = "○", tint = Color(0xFF9B9BA1)) {
                                Text(inlineAnnotated(m.groupValues[1], style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                            }
                        }
                        // The text after "- " or "* " becomes the row content, shown with a "•"
                        // marker.
                        BULLET.containsMatchIn(line) && !ORDERED.containsMatchIn(line) -> {
                            val m = BULLET.find(line)!!
                            CheckRow(marker = "•", tint = color) {
                                Text(inlineAnnotated(m.groupValues[1], style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                            }
                        }
                        ORDERED.containsMatchIn(line) -> {
                            val m = ORDERED.find(line)!!
                            // Keeps the number as written, so "3、 milk" shows the marker "3." next
                            // to "milk".
                            CheckRow(marker = "${m.groupValues[1]}.", tint = color) {
                                Text(inlineAnnotated(m.groupValues[2], style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                            }
                        }
                        QUOTE.containsMatchIn(line) -> {
                            val m = QUOTE.find(line)!!
                            Row(verticalAlignment = Alignment.Top) {
                                // The bar has a fixed 18dp height and does not grow with quote
                                // text that wraps onto several lines.
                                Box(Modifier.width(3.dp).height(18.dp).background(accent.copy(alpha = 0.45f)))
                                Spacer(Modifier.width(8.dp))
                                Text(inlineAnnotated(m.groupValues[1], style, codeBg, accent), color = color.copy(alpha = 0.85f), fontSize = baseFontSize.sp)
                            }
                        }
                        else -> {
                            // Anything unmatched, including a lone "#" without a following space,
                            // is shown as inline-styled text.
                            Text(inlineAnnotated(line, style, codeBg, accent), color = color, fontSize = baseFontSize.sp)
                        }
                    }
                }
            }
        }
    }
}

/** 列表/待办一行：左侧固定宽度的标记（如"✓"、"○"、"•"、"1."），右侧为内容。 */
@Composable
private fun CheckRow(
    marker: String,
    tint: Color,
    content: @Composable () -> Unit
) {
    // The marker column has a fixed 18dp width and a 14sp size that ignores baseFontSize, so
    // content in consecutive rows starts at the same x-offset.
    Row {
        Text(
            text = marker,
            color = tint,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(18.dp)
        )
        content()
    }
}

/** 图片：本机地址（content:/file:）解码后整宽显示；解不出（含网络图片）时显示替代文字。 */
@Composable
private fun MarkdownImage(ref: String, alt: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoding runs once per ref during composition and is cached until ref changes. Any
    // exception, such as an unsupported scheme like http, a missing file or denied access, becomes
    // null through runCatching, and so does a stream that cannot be decoded.
    val bitmap = remember(ref) {
        runCatching { context.contentResolver.openInputStream(Uri.parse(ref))?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), contentDescription = alt, contentScale = ContentScale.FillWidth,
            modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
        )
    } else {
        // Falls back to the alt text, or to a default label when alt is blank.
        Text("🖼 ${alt.ifBlank { "图片" }}", modifier = modifier, color = Color(0xFF9B9BA1), fontSize = 13.sp)
    }
}

/**
 * 解析行内 markdown，得到带样式的 [AnnotatedString]。
 * [base] 为基础文字样式（颜色/大小）；粗体等只叠加 SpanStyle。
 */
private fun inlineAnnotated(
    text: String,
    base: SpanStyle,
    codeBg: Color,
    linkColor: Color
): AnnotatedString = buildAnnotatedString {
    // Index into text just after the last consumed token; every character between tokens is copied
    // unchanged.
    var lastEnd = 0
    INLINE.findAll(text).forEach { m ->
        // 命中的 token 之前的普通文字
        if (m.range.first > lastEnd) {
            // Plain segments get no span, so their colour and size come from the parameters of the
            // Text that shows the string.
            append(text.substring(lastEnd, m.range.first))
        }
        // 按实际有值（分支捕获）的 group 决定该 token 的样式
        val (visible, span) = when {
            // Alternatives are tried left to right at each position, so "**a**" becomes bold
            // rather than italic. Markup inside a token is not parsed again: "**a *b***" shows "a
            // *b" in bold with literal stars. A lone "*" pair also applies, so "2 * 3 * 4"
            // italicises " 3 ".
            m.groups[2] != null -> m.groups[2]!!.value to SpanStyle(fontWeight = FontWeight.Bold)                                 // **x**
            m.groups[4] != null -> m.groups[4]!!.value to SpanStyle(fontStyle = FontStyle.Italic)                                  // *x*
            m.groups[6] != null -> m.groups[6]!!.value to SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)        // `x`
            m.groups[8] != null -> m.groups[8]!!.value to SpanStyle(textDecoration = TextDecoration.LineThrough)                   // ~~x~~
            // Only the link text is kept. The url group is dropped and no click handler or
            // annotation is attached, so links are styled only.
            m.groups[10] != null -> m.groups[10]!!.value to SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline) // [文字](url)
            else -> m.value to base
        }
        // Recording length before the append gives the exact range of the visible text. For "x
        // **b**", "b" spans 2 until 3.
        val start = length
        append(visible)
        // Fields set in the token span override the same fields of base; the rest, such as colour
        // for bold, come from base.
        addStyle(base.merge(span), start, length)
        lastEnd = m.range.last + 1
    }
    // Text after the last token, or the whole string when nothing matched, is appended unstyled.
    if (lastEnd < text.length) {
        append(text.substring(lastEnd))
    }
}
