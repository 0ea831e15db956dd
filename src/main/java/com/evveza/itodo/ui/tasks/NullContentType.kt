package com.evveza.itodo.ui.tasks

/**
 * Returns null for every item, so no content types are distinguished.
 */
private val NullContentType: (Any?) -> Nothing? = { null }
