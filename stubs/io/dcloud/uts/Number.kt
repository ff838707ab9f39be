// Stands in for the uni-app runtime's Number operators: whole numbers as Long, others as Double.
package io.dcloud.uts

private fun Number.isWhole() = this is Long || this is Int || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() - other.toLong() else toDouble() - other.toDouble()

fun Number.toString(radix: Int): String = if (isWhole()) java.lang.Long.toString(toLong(), radix) else toString()
