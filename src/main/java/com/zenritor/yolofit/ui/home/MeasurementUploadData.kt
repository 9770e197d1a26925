/*
 * Bundles one weight reading with optional heart rate, impedance strings, type and MAC address.
 */
package com.zenritor.yolofit.ui.home

data class MeasurementUploadData(
    val weightKg: Double,
    val heartRate: Int?,
    val impedancePayload: Map<String, String>,
    val measurementType: String?,
    val macAddress: String?
)
