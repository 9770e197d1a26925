/*
 * Parses stored weight-unit strings case-insensitively, falling back to KG for null or unknown
 * values.
 */
package com.zenritor.yolofit.util

enum class WeightUnit(val value: String) {
    KG("kg"),
    LB("lb");

    companion object {
        fun fromString(value: String?): WeightUnit {
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: KG
        }
    }
}
