/*
 * Draws anniversary countdown cards and the bottom sheet that adds or edits an anniversary's title
 * and date. The card only shows values already worked out in AnniversaryItem and passes taps and
 * long presses to the caller. The form keeps the date as "yyyy-MM-dd" text. The date row's picker
 * reads that text as UTC-midnight millis and writes the chosen day back in the same form. Saving
 * turns the text into local-midnight millis and passes them through DateUtil.isoString.
 */
package com.evveza.itodo.ui.anniversary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evveza.itodo.core.DateUtil
import com.evveza.itodo.data.model.Task
import com.evveza.itodo.ui.theme.Neon

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// 单个纪念日卡片。今天高亮：日期与天数改为 PINK 色。
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AnniversaryCard(item: AnniversaryItem, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A zero day count selects the pink "today" styling for the background, border, date and
    // number, and hides the "天后" suffix.
    val isToday = item.daysLeft == 0
    // The fixed 110dp height and SpaceBetween pin the title row to the top and the date/count row
    // to the bottom, so cards line up whatever the title length.
    Column(modifier = Modifier
        .fillMaxWidth()
        .height(110.dp)
        .background(if (isToday) PINK.copy(alpha = 0.12f) else CARD_BG, RoundedCornerShape(12.dp))
        .border(0.5.dp, if (isToday) PINK.copy(alpha = 0.5f) else Color(0x33000000), RoundedCornerShape(12.dp))
        .combinedClickable(onLongClick = onLongClick, onClick = onClick)
        .padding(14.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.Top) {
            Text("\uD83C\uDF89", fontSize = 18.sp)
            Spacer(Modifier.padding(start = 10.dp))
            // The weight lets a two-line title wrap in the width left after the emoji, without
            // pushing the row past the card.
            Text(item.task.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, modifier = Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight keeps the date on the left and leaves the count column only the width it
            // needs on the right.
            Text(formatDate(item.nextDate), modifier = Modifier.weight(1f), color = if (isToday) PINK else Neon, fontSize = 14.sp)
            Column(horizontalAlignment = Alignment.End) {
                Text(if (isToday) "今天" else "${item.daysLeft}", color = if (isToday) PINK else Neon, fontSize = 26.sp, fontWeight = FontWeight.Black)
                if (!isToday) Text("天后", color = TEXT_SECONDARY, fontSize = 11.sp)
            }
        }
    }
}

/** 添加/编辑纪念日：标题 + 日期。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnniversaryFormSheet(task: Task?, onSave: (String, String) -> Unit, onDismiss: () -> Unit) {
    // A null task means create mode, which sets the heading and button label and starts the fields
    // at a blank title and today's date.
    val isEdit = task != null
    var text by remember { mutableStateOf(task?.title ?: "") }
    // An existing due date goes through DateUtil.parse and DateUtil.dateKey to become day text. If
    // there is no due date or it fails to parse, the field falls back to the local calendar date.
    var dateText by remember { mutableStateOf(task?.dueDate?.let { DateUtil.parse(it) }?.let { DateUtil.dateKey(it) } ?: todayText()) }
    ModalBottomSheet(onDismissRequest = onDismiss, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), containerColor = MaterialTheme.colorScheme.surface) {
        // imePadding plus scrolling keeps the name field and save button reachable while the
        // keyboard is open.
        Column(Modifier.imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(if (isEdit) "编辑纪念日" else "添加纪念日", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            Column(Modifier.fillMaxWidth().background(Color(0xFFF3F3F5), RoundedCornerShape(12.dp))) {
                TextField(text, { text = it }, Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp), placeholder = { Text("纪念日名称") }, singleLine = true, colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                HorizontalDivider(thickness = 0.5.dp, color = Color(0x33000000))
                DateRow("日期", dateText) { dateText = it }
            }
            Text("纪念日按每年重复（同一月/日）计算倒计时，2 月 29 日自动顺延。", modifier = Modifier.padding(start = 4.dp, top = 10.dp), color = TEXT_SECONDARY, fontSize = 12.sp)
            Spacer(Modifier.height(20.dp))
            // Blank or whitespace-only titles disable the click and dim the button. Saving trims
            // the title and converts the date; for example, in UTC+8 "2024-03-05" becomes
            // 1709596800000 minus 28800000, which is local midnight of that day.
            Box(Modifier.fillMaxWidth().background(if (text.isBlank()) Neon.copy(alpha = 0.5f) else Neon, RoundedCornerShape(14.dp)).clickable(enabled = text.isNotBlank()) { onSave(text.trim(), toIso(dateText)) }.padding(vertical = 15.dp), contentAlignment = Alignment.Center) {
                Text(if (isEdit) "保存" else "创建", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateRow(label: String, value: String, onSelect: (String) -> Unit) {
    // The dialog's open flag is local to each row, so closing it in any way leaves the form's date
    // unchanged unless confirm was pressed.
    var showPicker by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable { showPicker = true }.padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(displayDate(value), color = Neon, fontSize = 15.sp)
    }
    if (showPicker) {
        // Material's DatePicker works in UTC-midnight millis, which is what dateToMillis produces.
        // Unparseable text gives null, so the picker opens with no selection.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = dateToMillis(value))
        DatePickerDialog(onDismissRequest = { showPicker = false },
            confirmButton = { TextButton(onClick = { pickerState.selectedDateMillis?.let { onSelect(millisToDate(it)) }; showPicker = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("取消") } }) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Locale.US keeps the digits ASCII so the text can be read back by dateToMillis.
 */
private fun todayText(): String { val c = Calendar.getInstance(); return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) }
/**
 * Formatting in UTC matches the UTC-midnight millis, so "2024-03-05" shows as 2024年3月5日 in any
 * device zone. Text that doesn't parse is shown as it is.
 */
private fun displayDate(iso: String): String { val millis = dateToMillis(iso) ?: return iso; return SimpleDateFormat("yyyy年M月d日", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis)) }
/**
 * Local midnight of the day; text that doesn't parse falls back to the current instant instead of failing the save.
 */
private fun toIso(dateText: String): String { val millis = dateToMillis(dateText)?.let { it - TimeZone.getDefault().getOffset(it) } ?: System.currentTimeMillis(); return DateUtil.isoString(millis) }
// "yyyy-MM-dd" 转为当天 UTC 零点的毫秒值，格式不符时返回 null
private fun dateToMillis(text: String): Long? { val p = text.split("-"); if (p.size != 3) return null; val y = p[0].toIntOrNull() ?: return null; val m = p.getOrNull(1)?.toIntOrNull() ?: return null; val d = p.getOrNull(2)?.toIntOrNull() ?: return null; val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.clear(); c.set(y, m - 1, d); return c.timeInMillis }
/**
 * Reading the fields in UTC turns the picker's UTC-midnight selection back into the same calendar
 * day, whatever the device's time zone.
 */
private fun millisToDate(millis: Long): String { val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.timeInMillis = millis; return "%04d-%02d-%02d".format(Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) }
