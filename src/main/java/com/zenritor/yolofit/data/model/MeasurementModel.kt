/*
 * Immutable measurement record whose body-fat and insight fields may be null.
 */
package com.zenritor.yolofit.data.model

data class MeasurementModel(
    val id: String,
    val measuredAtMs: Long,
    val weightKg: Double,
    val bodyFatPercentage: Double?,
    val aiInsightEn: String?
)
