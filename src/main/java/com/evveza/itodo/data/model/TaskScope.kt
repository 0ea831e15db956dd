/*
 * Enumerates task scopes, each pairing a raw key with a display title.
 */
package com.evveza.itodo.data.model

enum class TaskScope(val raw: String, val title: String) {
    INBOX("inbox", "任务箱"),
    TODAY("today", "今天"),
    TOMORROW("tomorrow", "明天"),
    NEXT7DAYS("next7days", "未来 7 天"),
    COMPLETED("completed", "已完成"),
    OVERDUE("overdue", "已逾期");

    companion object {
        /**
         * Matches raw case-sensitively against each entry in declaration order, returning null for
         * an unknown key.
         */
        fun from(raw: String): TaskScope? = entries.firstOrNull { it.raw == raw }
    }
}
