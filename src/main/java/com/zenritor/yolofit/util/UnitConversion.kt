/*
 * Reads unit choices from a profile's nested preferences map and formats kilogram weights and
 * centimetre heights in the chosen unit.
 */
package com.zenritor.yolofit.util

import java.util.Locale

object UnitConversion {
    private const val lbPerKg = 2.20462

    fun weightUnit(profile: Map<String, Any>?): WeightUnit {
        // A missing profile, missing preferences or non-string values become null, so fromString
        // falls back to the default unit.
        val preferences = profile?.get("preferences") as? Map<String, Any>
        return WeightUnit.fromString(preferences?.get("weightUnit") as? String)
    }

    fun heightUnit(profile: Map<String, Any>?): HeightUnit {
        val preferences = profile?.get("preferences") as? Map<String, Any>
        return HeightUnit.fromString(preferences?.get("heightUnit") as? String)
    }

    fun weightValue(kg: Double, unit: WeightUnit): Double = when (unit) {
        WeightUnit.KG -> kg
        WeightUnit.LB -> kg * lbPerKg
    }

    fun weightText(kg: Double, unit: WeightUnit, decimals: Int = 1): String {
        return "%.${decimals}f".format(Locale.US, weightValue(kg, unit))
    }

    fun weightUnitLabel(unit: WeightUnit): String = unit.value

    fun heightDisplayText(cm: Int, unit: HeightUnit): String = when (unit) {
        HeightUnit.CM -> "$cm cm"
        // Decimal feet, not feet and inches: 180 cm / 30.48 = 5.905..., shown as 5.9 ft.
        HeightUnit.FT -> "%.1f ft".format(Locale.US, cm / 30.48)
    }
}
