package com.evveza.itodo.ui.tasks

/**
 * Maps any input to null; Nothing? lets it fill any nullable-result lambda slot.
 */
private object ListsNullLambda : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
