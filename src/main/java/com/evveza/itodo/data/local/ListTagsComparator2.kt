package com.evveza.itodo.data.local

/** 按名称排序 tag。 */
fun listTagsComparator2(): Comparator<TagRow> = compareBy { it.name }
