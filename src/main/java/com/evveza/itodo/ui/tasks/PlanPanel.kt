package com.evveza.itodo.ui.tasks

/**
 * Declaration order sets each value's ordinal.
 */
internal enum class PlanPanel {
    PRIORITY,
    REMINDER,
    REPEAT,
    LIST,
    TAGS,
}
