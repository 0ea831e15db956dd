package com.evveza.itodo.ui.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evveza.itodo.AppContainer
import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Habit
import com.evveza.itodo.data.model.HabitDetail
import com.evveza.itodo.ui.components.EmojiIcon
import com.evveza.itodo.ui.theme.Neon
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * 习惯详情：连续天数、本周完成、按周翻看的打卡记录（点某天补卡或取消），编辑与删除。
 * 关闭时经 onChanged 让列表重新加载，补过的卡随之显示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitDetailSheet(container: AppContainer, habit: Habit, onChanged: () -> Unit, onDeleted: () -> Unit, onEdit: () -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<HabitDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var weekOffset by remember { mutableIntStateOf(0) }
    var confirmDelete by remember { mutableStateOf(false) }
    LaunchedEffect(habit.id) {
        try { detail = container.services.habitDetail(habit.id) } catch (e: Exception) { error = e.message ?: "加载失败" }
    }
    val h = detail?.habit ?: habit
    val checked = detail?.monthlyData ?: habit.monthlyData.orEmpty()
    val accent = parseHexColor(h.color) ?: Neon
    val today = DateUtil.startOfToday()
    // Weeks start on Monday, as in the overview.
    val weekStart = DateUtil.addDays(today, -((DateUtil.weekday(today) + 5) % 7) + weekOffset * 7)
    val names = listOf("日", "一", "二", "三", "四", "五", "六")

    ModalBottomSheet(onDismissRequest = onChanged, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EmojiIcon(h.icon, h.name, 28)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(h.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(frequencyText(h), fontSize = 12.sp, color = GrayText)
                }
                Text("编辑", Modifier.clickable(onClick = onEdit).padding(8.dp), color = Neon, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DetailStat("连续打卡", "${h.streak ?: 0} 天", Modifier.weight(1f))
                DetailStat("本周完成", "${h.thisWeekCount ?: 0} 天", Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("打卡记录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text("<", Modifier.clickable { weekOffset-- }.padding(8.dp), color = Neon, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("本周", Modifier.clickable { weekOffset = 0 }.padding(6.dp), color = Neon, fontSize = 12.sp)
                Text(">", Modifier.clickable { weekOffset++ }.padding(8.dp), color = Neon, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                (0..6).map { DateUtil.addDays(weekStart, it) }.forEach { day ->
                    val done = checked[dayKey(day)] == true
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(names[DateUtil.weekday(day) - 1], fontSize = 11.sp, color = if (day == today) Neon else GrayText)
                        Spacer(Modifier.height(6.dp))
                        // Tapping a day catches it up, or undoes it when already checked; the
                        // services refuse future days and the message shows below.
                        Box(
                            Modifier.size(36.dp).background(if (done) accent else Color.Transparent, CircleShape)
                                .border(if (done) 0.dp else 1.dp, if (done) Color.Transparent else Color(0xffc7c7cc), CircleShape)
                                .clickable {
                                    scope.launch {
                                        try {
                                            container.services.catchUpHabit(habit.id, dayKey(day))
                                            detail = container.services.habitDetail(habit.id)
                                            error = null
                                        } catch (e: Exception) { error = e.message ?: "补打卡失败" }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(Calendar.getInstance().apply { timeInMillis = day }.get(Calendar.DAY_OF_MONTH).toString(), fontSize = 13.sp, color = if (done) Color.White else if (day > today) GrayText.copy(alpha = 0.5f) else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            Text("删除习惯", Modifier.fillMaxWidth().clickable { confirmDelete = true }.padding(vertical = 10.dp), color = Color(0xffff3b30), fontSize = 15.sp)
        }
    }

    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                scope.launch {
                    try { container.services.deleteHabit(habit.id); onDeleted() } catch (e: Exception) { error = e.message ?: "删除失败" }
                }
            }) { Text("删除", color = Color(0xffff3b30)) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        title = { Text("删除「${h.name}」？") },
        text = { Text("此操作无法撤销") },
    )
}

@Composable
private fun DetailStat(label: String, value: String, modifier: Modifier) {
    Column(modifier.background(Color(0xfff6f6f8), RoundedCornerShape(14.dp)).padding(14.dp)) {
        Text(label, fontSize = 12.sp, color = GrayText)
        Spacer(Modifier.height(4.dp))
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
