/*
 * Mutable tally of one import run, counting imported and skipped tasks and new lists and tags;
 * summary leaves out errors.
 */
package com.evveza.itodo.backup

data class ImportResult(
    var imported: Int = 0,
    var skipped: Int = 0,
    var createdLists: Int = 0,
    var createdTags: Int = 0,
    val errors: MutableList<String> = mutableListOf()
) {
    val summary: String
        get() = "导入完成：新增 $imported 个任务，跳过 $skipped 个；新建 $createdLists 个清单、$createdTags 个标签。"
}
