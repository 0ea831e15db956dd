/*
 * Maps integer reminder codes to labelled choices, each carrying an offset in seconds that is null
 * only for NONE.
 */
package com.evveza.itodo.data.model

enum class ReminderType(
    val raw: Int,
    val label: String,
    val offsetSeconds: Long?,
) {
    NONE(0, "不提醒", null),
    AT_TIME(1, "准时提醒", 0L),
    /**
     * -5 * 60L evaluates to -300, and the L suffix makes the product a Long.
     */
    FIVE_MIN_BEFORE(2, "提前 5 分钟", -5 * 60L),
    THIRTY_MIN_BEFORE(3, "提前 30 分钟", -30 * 60L),
    ONE_HOUR_BEFORE(4, "提前 1 小时", -60 * 60L),
    ONE_DAY_BEFORE(5, "提前 1 天", -24 * 60 * 60L);

    companion object {
        fun from(raw: Int): ReminderType = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
