/*
 * Maps integer priority codes to ordered levels with display labels; from returns NONE for any
 * unmatched code.
 */
package com.evveza.itodo.data.model

enum class Priority(
    val raw: Int,
    val label: String,
) {
    NONE(0, "无"),
    LOW(1, "低"),
    MEDIUM(2, "中"),
    HIGH(3, "高");

    companion object {
        fun from(raw: Int): Priority = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
