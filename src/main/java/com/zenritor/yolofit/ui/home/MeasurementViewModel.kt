/*
 * Keeps the home screen's measurement state in a StateFlow and runs repository calls in
 * viewModelScope. bootstrapMeasurements shows cached history first and then refreshes quietly, or
 * does a refresh with the loading flag when the cache is empty. refresh replaces latest and
 * history with the fetched list. Submit and delete launch refresh after success and report the
 * outcome through a callback. Detail fetches use only the callback.
 */
package com.zenritor.yolofit.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenritor.yolofit.data.model.MeasurementDetailItem
import com.zenritor.yolofit.data.repository.MeasurementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MeasurementViewModel(
    private val repository: MeasurementRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(MeasurementUiState())
    val uiState: StateFlow<MeasurementUiState> = _uiState.asStateFlow()

    fun bootstrapMeasurements() {
        viewModelScope.launch {
            // Takes up to 60 cached records. The first one is shown as latest, so the repository's
            // ordering decides which record counts as newest.
            val cached = repository.loadCachedHistory(60)
            if (cached.isNotEmpty()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        latest = cached.firstOrNull(),
                        history = cached,
                        errorMessage = null
                    )
                }
                // The cache is already on screen, so this refresh leaves isLoading untouched, and
                // the return skips the refresh that shows the loading flag.
                refresh(false)
                return@launch
            }
            refresh(true)
        }
    }

    fun refresh(showLoading: Boolean = true) {
        viewModelScope.launch {
            if (showLoading) {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            } else {
                _uiState.update { it.copy(errorMessage = null) }
            }
            try {
                // The second argument is the inverse of showLoading, so a quiet refresh (false)
                // passes true; what that flag does is up to the repository.
                val records = repository.fetchHistory(
                    60,
                    !showLoading
                )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        latest = records.firstOrNull(),
                        history = records
                    )
                }
            } catch (e: Exception) {
                // On failure, the previous latest and history stay on screen and only the flag and
                // message change; a null message becomes "Load failed".
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Load failed"
                    )
                }
            }
        }
    }

    fun submitMeasurement(
        weight: Double,
        macAddress: String?,
        connectType: String?,
        algorithmType: String?,
        age: Int,
        heightCm: Int,
        gender: Int,
        heartRate: Int?,
        impedancePayload: Map<String, String>,
        measurementType: String?,
        onDone: (Result<String>) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val id = repository.submitMeasurement(
                    weight,
                    macAddress,
                    connectType,
                    algorithmType,
                    age,
                    heightCm,
                    gender,
                    heartRate,
                    impedancePayload,
                    measurementType
                )
                // refresh starts its own coroutine, so onDone fires before the reloaded history
                // lands. Refresh errors reach uiState.errorMessage, not this callback.
                refresh()
                // A null id throws here and ends in the catch below, so the caller gets a failure
                // even though refresh was already launched.
                onDone(Result.success(id ?: throw IllegalStateException("No measurement id returned.")))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }

    fun deleteMeasurement(id: String, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                repository.deleteMeasurement(id)
                // As in submitMeasurement, refresh is launched before onDone, and its errors reach
                // uiState rather than this callback.
                refresh()
                onDone(Result.success(Unit))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }

    fun fetchMeasurementDetail(
        id: String,
        weightUnit: String,
        onDone: (Result<List<MeasurementDetailItem>>) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // This leaves uiState unchanged, so the result and any exception reach the caller
                // only through onDone.
                val detail = repository.fetchMeasurementDetail(id, weightUnit)
                onDone(Result.success(detail))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }
}
