/*
 * Declares the two import modes, MERGE and OVERWRITE, as an enum.
 */
package com.evveza.itodo.backup

enum class ImportMode { MERGE, OVERWRITE }
