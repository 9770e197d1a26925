/*
 * Holds the user profile used for a measurement, with height in centimetres.
 */
package com.zenritor.yolofit.ui.home

data class MeasurementProfile(
    val gender: Int,
    val age: Int,
    val heightCm: Int,
    val weightUnit: String
)
