/*
 * Holds one measurement detail row with display text and an optional numeric value.
 */
package com.zenritor.yolofit.data.model

data class MeasurementDetailItem(
    val id: String,
    val name: String,
    val rawName: String,
    val valueText: String,
    val unitText: String?,
    val explanation: String?,
    val numberValue: Int?
)
