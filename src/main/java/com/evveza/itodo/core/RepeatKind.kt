/*
 * Maps the stored integer repeat rule to a kind and its Chinese display label; from turns any
 * unknown value into NONE.
 */
package com.evveza.itodo.core

enum class RepeatKind(val raw: Int, val label: String) {
    NONE(0, "不重复"),
    DAILY(1, "每天"),
    WEEKDAYS(2, "每个工作日"),
    WEEKLY(3, "每周"),
    MONTHLY(4, "每月"),
    YEARLY(5, "每年"),
    HOLIDAY(6, "每个法定节假日"),
    WORKDAY(7, "每个法定工作日"),
    WEEKLY_CUSTOM(8, "自定义");

    companion object {
        fun from(raw: Int): RepeatKind = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
