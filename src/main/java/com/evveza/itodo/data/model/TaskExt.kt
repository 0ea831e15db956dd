/*
 * Extension helpers on Task parse dueDate through DateUtil into epoch millis, then derive a
 * reminder fire time, a due-line label and due-window checks. clientFiltered maps a TaskScope to
 * one of those checks. The due checks never match anniversaries or completed tasks.
 */
package com.evveza.itodo.data.model

import com.evveza.itodo.core.DateUtil
import java.util.Calendar

/** 解析 dueDate 为 epoch ms */
val Task.dueMillis: Long?
    get() = DateUtil.parse(dueDate)

/** 计算真正触发提醒的时间戳（dueDate + offset）；无效或已过返回 null */
val Task.reminderFireMillis: Long?
    get() {
        val due = dueMillis ?: return null
        val type = ReminderType.from(reminderType)
        val offset = type.offsetSeconds ?: return null
        // offsetSeconds is in seconds, so it is scaled to milliseconds; an offset of 600 lands
        // 600,000 ms after due.
        val t = due + offset * 1000
        // A fire time at or before now yields null, the same as a missing date or offset.
        return if (t > System.currentTimeMillis()) t else null
    }

/** 截止行展示文案 */
val Task.dueLabel: String?
    get() {
        val ms = dueMillis ?: return null
        if (DateUtil.isToday(ms)) return "今天"
        if (DateUtil.isTomorrow(ms)) return "明天"
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        // Calendar.MONTH is zero-based, so March reads 2 and prints as "3月".
        return "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日"
    }

fun Task.isDueToday(): Boolean {
    val ms = dueMillis ?: return false
    if (isAnniversary || isCompleted) return false
    return DateUtil.isToday(ms)
}
fun Task.isDueTomorrow(): Boolean {
    val ms = dueMillis ?: return false
    if (isAnniversary || isCompleted) return false
    return DateUtil.isTomorrow(ms)
}
fun Task.isDueWithin7Days(): Boolean {
    val ms = dueMillis ?: return false
    if (isAnniversary || isCompleted) return false
    val now = System.currentTimeMillis()
    // Past-due tasks fall to isOverdue instead.
    if (ms < now) return false
    val endMs = DateUtil.addDays(now, 7)
    // 加上 23:59:59
    val endOfDay = endMs + (23 * 60 * 60_000 + 59 * 60_000) + 59_000
    // The upper bound is endMs plus 86,399,000 ms (23 h 59 min 59 s), inclusive.
    return ms <= endOfDay
}
fun Task.isOverdue(): Boolean {
    val ms = dueMillis ?: return false
    if (isAnniversary || isCompleted) return false
    return ms < System.currentTimeMillis()
}

/**
 * 在客户端按 scope 二次过滤（仅含"今天/明天/未来 7 天/已过期过滤"；
 * 其他 scope 一律保留）。
 */
fun Task.clientFiltered(scope: TaskScope): Boolean = when (scope) {
    TaskScope.TODAY -> isDueToday()
    TaskScope.TOMORROW -> isDueTomorrow()
    TaskScope.NEXT7DAYS -> isDueWithin7Days()
    // Scopes not listed keep every task.
    TaskScope.OVERDUE -> isOverdue()
    else -> true
}
