/*
 * Parses stored height-unit strings case-insensitively, falling back to CM for null or unknown
 * values.
 */
package com.zenritor.yolofit.util

enum class HeightUnit(val value: String) {
    CM("cm"),
    FT("ft");

    companion object {
        fun fromString(value: String?): HeightUnit {
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: CM
        }
    }
}
