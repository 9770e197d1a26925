/*
 * Holds the measurement screen state; by default nothing is loading, there is no latest
 * measurement, history is empty and there is no error.
 */
package com.zenritor.yolofit.ui.home

import com.zenritor.yolofit.data.model.MeasurementModel

data class MeasurementUiState(
    val isLoading: Boolean = false,
    val latest: MeasurementModel? = null,
    val history: List<MeasurementModel> = emptyList(),
    val errorMessage: String? = null
)
