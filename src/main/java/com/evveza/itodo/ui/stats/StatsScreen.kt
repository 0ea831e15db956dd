/*
 * Shows a task statistics screen that fetches a TaskStatistics snapshot once and renders it as
 * stacked cards: a completion ring, a grid of counters, a seven-day bar chart, a priority
 * breakdown and per-list progress. StatsScreen owns three pieces of state (data, loading flag,
 * error message), and a local load function fills them from container.services on
 * container.appScope. Each card is a private composable that reads only its slice of the snapshot
 * and shares the palette constants, PanelTitle and priorityColor below. A failed load raises a
 * dialog whose retry button calls the same load function again.
 */
package com.evveza.itodo.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.data.model.DayStatistics
import com.evveza.itodo.data.model.ListStatistics
import com.evveza.itodo.data.model.TaskStatistics
import com.evveza.itodo.session.AppSession
import com.evveza.itodo.ui.theme.Ink
import com.evveza.itodo.ui.theme.Neon
import kotlinx.coroutines.launch

/**
 * Palette shared by every card below; TRACK is the faint background drawn behind the ring and each
 * progress bar.
 */
private val GREEN = Color(0xFF34C759)
private val ORANGE = Color(0xFFFF9500)
private val RED = Color(0xFFFF3B30)
private val GRAY = Color(0xFF8E8E93)
private val PINK = Color(0xFFFF2D55)
private val BLUE = Color(0xFF007AFF)
private val TRACK = Color(0x1F000000)
private val CARD_BG = Color(0xFFFDFDFE)
private val TEXT_SECONDARY = Color(0xFF9B9BA1)

@Composable
fun StatsScreen(session: AppSession, container: AppContainer) {
    val statistics = remember { mutableStateOf<TaskStatistics?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs the fetch on container.appScope, not a composition-bound scope. Outcomes: success
    // stores the snapshot and clears any earlier error, and failure stores a message for the
    // dialog. isLoading is reset in finally on both paths, so the spinner cannot stay on after an
    // exception.
    fun load() {
        container.appScope.launch {
            isLoading.value = true
            try {
                statistics.value = container.services.statistics()
                error.value = null
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message, so the dialog
                // always has a non-null string to show.
                error.value = e.message ?: "无法加载统计"
            } finally {
                isLoading.value = false
            }
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text("任务统计", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Copied to a local so the smart cast to non-null holds for the card calls below. Data is
        // checked before isLoading, so a retry after an earlier success keeps the old cards on
        // screen rather than swapping in the spinner.
        val currentStatistics = statistics.value
        if (currentStatistics != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .padding(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                RateRingCard(currentStatistics)
                MetricsGrid(currentStatistics)
                TrendCard(currentStatistics.last7Days)
                PriorityCard(currentStatistics.byPriority)
                // The per-list card is left out entirely when there are no list rows, rather than
                // showing an empty panel.
                if (currentStatistics.byList.isNotEmpty()) ListCard(currentStatistics.byList)
            }
        } else if (isLoading.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Neon)
            }
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📊", fontSize = 40.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("暂无统计数据", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "添加或完成任务后，这里会显示你的进度。",
                        modifier = Modifier.padding(top = 4.dp),
                        color = TEXT_SECONDARY,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }

    // The dialog exists only while error holds a message, so clearing it with dismiss, cancel or
    // retry removes it.
    error.value?.let { message ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            title = { Text("加载失败") },
            text = { Text(message) },
            confirmButton = {
                Text(
                    "重试",
                    modifier = Modifier
                        .clickable {
                            // Clears the message before reloading, so the dialog closes at once
                            // and only reappears if the new attempt also fails.
                            error.value = null
                            load()
                        }
                        .padding(8.dp),
                    color = Neon
                )
            },
            dismissButton = {
                Text(
                    "取消",
                    modifier = Modifier.clickable { error.value = null }.padding(8.dp),
                    color = TEXT_SECONDARY
                )
            }
        )
    }
}

// MARK: - 完成率

@Composable
private fun RateRingCard(s: TaskStatistics) = CompositionLocalProvider(LocalContentColor provides Ink) {
    // Turns the percentage into a 0..1 fraction and clamps it, so out-of-range rates cannot
    // overdraw the ring. Example: a rate of 75 gives 0.75 and a 270-degree sweep, while 130 clamps
    // to a full circle.
    val fraction = (s.completionRate / 100.0).coerceIn(0.0, 1.0).toFloat()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CARD_BG, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(84.dp),
            contentAlignment = Alignment.Center
        ) {
            // Draws the full grey track first and the green progress arc over it. Starting at -90
            // degrees puts the arc's start at the top and sweeps clockwise.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round)
                drawArc(
                    color = TRACK,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = stroke
                )
                drawArc(
                    color = GREEN,
                    startAngle = -90f,
                    sweepAngle = 360f * fraction,
                    useCenter = false,
                    style = stroke
                )
            }
            // toInt drops any fraction rather than rounding, so a rate of 66.7 reads "66%".
            Text("${s.completionRate.toInt()}%", fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            PanelTitle("完成率")
            Text(
                text = "${s.completed} / ${s.total}",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Text("已完成任务占比", modifier = Modifier.padding(top = 2.dp), color = TEXT_SECONDARY, fontSize = 12.sp)
        }
    }
}

@Composable
private fun MetricsGrid(s: TaskStatistics) {
    // The weekly figure is derived here by summing completedCount across last7Days, not read from
    // a stored field.
    val weekCompleted = s.last7Days.sumOf { it.completedCount }
    val metrics = listOf(
        Triple(s.total, "总任务数", BLUE),
        Triple(s.completed, "已完成", GREEN),
        Triple(s.active, "未完成", Neon),
        Triple(s.overdue, "已过期", ORANGE),
        Triple(s.dueToday, "今日到期", ORANGE),
        Triple(s.createdToday, "今日新增", Neon),
        Triple(s.completedToday, "今日完成", GREEN),
        Triple(weekCompleted, "本周完成", PINK)
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(4) splits the eight metrics into two rows of four. Each cell uses weight(1f), so
        // cells in a row share its width equally. A shorter final chunk would stretch its cells
        // wider.
        metrics.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (value, title, color) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(CARD_BG, RoundedCornerShape(10.dp))
                            .padding(vertical = 9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = value.toString(),
                            color = color,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                        Text(title, modifier = Modifier.padding(top = 2.dp), color = TEXT_SECONDARY, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

// MARK: - 趋势

@Composable
private fun TrendCard(days: List<DayStatistics>) {
    // Finds the largest created or completed count across all days to scale every bar against. The
    // outer maxOf floors it at 1, so an empty list or all-zero week gives 1 and TrendBar never
    // divides by zero. Example: created counts 3 and 5 with completed counts 2 and 0 give 5.
    val maxValue = maxOf(days.flatMap { listOf(it.createdCount, it.completedCount) }.maxOrNull() ?: 0, 1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CARD_BG, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PanelTitle("近 7 天趋势")
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Legend("新增", Neon)
                Legend("完成", GREEN)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            days.forEach { day ->
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fixed 84dp row is taller than the 80dp maximum bar. Bottom alignment
                    // makes each pair of bars rise from a shared baseline.
                    Row(
                        modifier = Modifier.height(84.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        TrendBar(day.createdCount, maxValue, Neon)
                        TrendBar(day.completedCount, maxValue, GREEN)
                    }
                    Text(
                        day.date.takeLast(5),
                        modifier = Modifier.padding(top = 4.dp),
                        color = TEXT_SECONDARY,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
private fun TrendBar(count: Int, max: Int, color: Color) {
    // Scales the bar to at most 80dp in proportion to max, with a 2dp floor so small values stay
    // visible. Example: count 1 with max 5 gives 16dp. Count 1 with max 100 gives 0.8, which
    // truncates to 0 and is raised to 2.
    val height =
        if (count == 0) 2 else maxOf(
            2,
            (80 * (count.toFloat() / max.toFloat())).toInt()
        )
    Box(
        modifier = Modifier
            .width(10.dp)
            .height(height.dp)
            .background(color.copy(alpha = if (count == 0) 0.15f else 1f), RoundedCornerShape(5.dp))
    )
}

@Composable
private fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(7.dp).background(color, CircleShape))
        Text(label, modifier = Modifier.padding(start = 3.dp), color = TEXT_SECONDARY, fontSize = 10.sp)
    }
}

// MARK: - 优先级

@Composable
private fun PriorityCard(map: Map<String, Int>) {
    // The sum of all priority counts is the denominator for every bar, floored at 1 so an empty
    // map divides safely and draws zero-width bars. Keys outside the four listed below still add
    // to this total, though they get no row.
    val total = maxOf(map.values.sum(), 1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CARD_BG, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        PanelTitle("优先级分布（未完成）")
        Spacer(Modifier.height(10.dp))
        // Rows are drawn in a fixed high-to-low order of string keys, regardless of the map's own
        // order. A missing key shows as 0. Example: counts 2, 1 and 1 for "3", "2" and "1" give a
        // total of 4 and a top bar half full.
        listOf("3", "2", "1", "0").forEach { key ->
            val value = map[key] ?: 0
            val fraction = value.toFloat() / total.toFloat()
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PriorityTag(key, modifier = Modifier.width(40.dp))
                Spacer(Modifier.width(10.dp))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .background(TRACK, RoundedCornerShape(4.dp))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .height(8.dp)
                            .background(priorityColor(key), RoundedCornerShape(4.dp))
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    value.toString(),
                    modifier = Modifier.width(28.dp),
                    color = Ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

/**
 * Any key other than "3", "2" or "1", including "0", falls through to gray. PriorityTag applies
 * the same fallback to its label.
 */
private fun priorityColor(key: String) = when (key) {
    "3" -> RED
    "2" -> ORANGE
    "1" -> Neon
    else -> GRAY
}

@Composable
private fun PriorityTag(key: String, modifier: Modifier = Modifier) {
    val text = when (key) { "3" -> "高"; "2" -> "中"; "1" -> "低"; else -> "无" }
    Text(text, modifier = modifier, color = priorityColor(key), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

// MARK: - 清单

@Composable
private fun ListCard(rows: List<ListStatistics>) = CompositionLocalProvider(LocalContentColor provides Ink) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CARD_BG, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        PanelTitle("各清单完成情况")
        Spacer(Modifier.height(10.dp))
        rows.forEach { row ->
            val progressFraction = (row.completionRate / 100.0).coerceIn(0.0, 1.0).toFloat()
            // A list at or above 100 percent switches both its percentage text and its bar to
            // green. Any lower rate uses Neon.
            val accentColor = if (row.completionRate >= 100) GREEN else Neon
            Column(modifier = Modifier.padding(vertical = 5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null icon becomes an empty string that still takes its 18dp slot, so names
                    // line up whether or not a row has an icon.
                    Text(row.icon ?: "", modifier = Modifier.width(18.dp), fontSize = 13.sp)
                    Text(
                        row.name ?: "任务箱",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    Text(
                        "${row.completionRate.toInt()}%",
                        modifier = Modifier.width(44.dp),
                        color = accentColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End
                    )
                    Text(
                        "${row.completed}/${row.total}",
                        modifier = Modifier.width(52.dp),
                        color = TEXT_SECONDARY,
                        fontSize = 10.sp,
                        textAlign = TextAlign.End
                    )
                }
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(TRACK, RoundedCornerShape(4.dp))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressFraction)
                            .height(8.dp)
                            .background(accentColor, RoundedCornerShape(4.dp))
                    )
                }
            }
        }
    }
}

@Composable
private fun PanelTitle(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.width(3.dp).height(13.dp).background(Neon))
        Text(
            text,
            modifier = Modifier.padding(start = 6.dp),
            color = TEXT_SECONDARY,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
