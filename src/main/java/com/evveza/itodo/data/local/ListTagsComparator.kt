package com.evveza.itodo.data.local

/** 按名称排序 tag。 */
fun listTagsComparator(): Comparator<TagRow> = compareBy { it.name }
