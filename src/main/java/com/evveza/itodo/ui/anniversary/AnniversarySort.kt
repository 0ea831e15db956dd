package com.evveza.itodo.ui.anniversary

/**
 * 纪念日排序方式。
 *
 * [raw] 是稳定标识；[label] 是展示给用户的中文文案。
 * 默认 [DAYS_ASC]（最近优先）。
 */
enum class AnniversarySort(val raw: String, val label: String) {
    /** 最近优先：距下次纪念日天数升序 */
    DAYS_ASC("daysAsc", "最近优先"),

    /** 最远优先：距下次纪念日天数降序 */
    DAYS_DESC("daysDesc", "最远优先"),

    /** 按添加时间：创建时间降序 */
    CREATED_DESC("createdDesc", "按添加时间"),
    /**
     * This semicolon is required because the companion object follows the entries.
     */
    ;

    /**
     * Renaming a raw value makes stored strings fall back to DAYS_ASC.
     */
    companion object {
        /** 按 [raw] 反查；空串或未知值回落到默认 [DAYS_ASC]。 */
        fun from(raw: String): AnniversarySort =
            entries.firstOrNull { it.raw == raw } ?: DAYS_ASC
    }
}
