package com.evveza.itodo.ui.tasks

/**
 * Private to this file; declaration order sets each value's ordinal.
 */
internal enum class PlanPanel {
    PRIORITY,
    REMINDER,
    REPEAT,
    LIST,
    TAGS,
}
