package com.evveza.itodo.core

/**
 * 任务排序比较器：
 * 「完成状态 → 自定义位置 → 优先级 → 截止日期 → 创建时间（倒序）」。
 *
 * 通过 lambda 投影器取字段，避免与 Room Entity / API model 强耦合。
 *
 * 优先级加权：0(none) → 自然位置最低；优先级数值越大（越紧急）越靠前 → 比较时取 (priority==0 ? -1 : priority) 后降序。
 */
object TaskSort {
    /**
     * Returns a negative value when a sorts before b. Example: undone beats done; among equals,
     * priority 3 beats 1, which beats 0.
     */
    fun <T> compareTasks(
        a: T,
        b: T,
        isCompleted: (T) -> Boolean,
        position: (T) -> Long?,
        priority: (T) -> Int,
        due: (T) -> Long?,
        createdAt: (T) -> Long?,
    ): Int {
        // 1) 完成状态：未完成在前（false < true）
        val ca = if (isCompleted(a)) 1 else 0
        val cb = if (isCompleted(b)) 1 else 0
        if (ca != cb) return ca - cb

        // 2) 自定义位置：有位置者在前
        val pa = position(a) ?: Long.MAX_VALUE
        // A missing position becomes Long.MAX_VALUE, so it ties with an explicit MAX_VALUE
        // position and falls through to priority.
        val pb = position(b) ?: Long.MAX_VALUE
        if (pa != pb) return pa.compareTo(pb)

        // 3) 优先级（数值越大越紧急、越靠前）；0 最低
        fun pw(v: Int): Int = if (v == 0) -1 else v
        // Mapping 0 to -1 puts no priority below priority 1.
        val pw_a = pw(priority(a))
        val pw_b = pw(priority(b))
        if (pw_a != pw_b) return pw_b.compareTo(pw_a) // 降序：大的靠前

        // 4) 截止日期：最早在前，null 最后
        val da = due(a)
        val db = due(b)
        // When both due dates are null, go straight to creation time.
        if (da != null || db != null) {
            if (da == null) return 1
            if (db == null) return -1
            if (da != db) return da.compareTo(db)
        }

        // 5) 创建时间越新越靠前
        val createdA = createdAt(a) ?: 0L
        val createdB = createdAt(b) ?: 0L
        return createdB.compareTo(createdA)
    }
}
