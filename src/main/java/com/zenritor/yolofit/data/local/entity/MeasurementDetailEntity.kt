/*
 * Ties a measurement id to JSON detail text and an update time.
 */
package com.zenritor.yolofit.data.local.entity

public data class MeasurementDetailEntity public constructor(
    val measurementId: String,
    val dataJson: String,
    val updatedAtMs: Long,
)
