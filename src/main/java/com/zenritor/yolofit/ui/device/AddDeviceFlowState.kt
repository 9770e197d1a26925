/*
 * Holds the read-only state for adding a scale device, with defaults for the starting QR-scan
 * step, before anything has loaded.
 */
package com.zenritor.yolofit.ui.device

import com.zenritor.yolofit.data.model.ScaleModelInfo

/**
 * Only errorMessage and resultSuccess use null for "not set yet"; other fields start empty, false
 * or zero.
 */
data class AddDeviceFlowState(
    val step: AddDeviceStep = AddDeviceStep.SCAN_QR,
    val isLoading: Boolean = false,
    val qrUrl: String = "",
    val model: ScaleModelInfo? = null,
    val macAddress: String = "",
    val alias: String = "",
    val statusText: String = "",
    val foundDevices: List<String> = emptyList(),
    val showManualEntryForType1: Boolean = false,
    val resultMessage: String = "",
    val type1ScanTicket: Int = 0,
    val errorMessage: String? = null,
    val resultSuccess: Boolean? = null,
)
