/*
 * Holds the device screen's state in one StateFlow and runs each repository call in
 * viewModelScope. Every action launches its own coroutine, sets a loading or message field, calls
 * DeviceRepository and copies the result into the state. Failures become errorMessage and leave
 * the list on screen in place. Calls are neither cancelled nor queued, so overlapping calls each
 * write their result and the last to finish wins.
 */
package com.zenritor.yolofit.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenritor.yolofit.data.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val repository: DeviceRepository
) : ViewModel() {

    /**
     * Written only through update, which applies each copy atomically, so concurrent coroutines do
     * not lose each other's fields.
     */
    private val _uiState = MutableStateFlow(DeviceUiState())
    val uiState: StateFlow<DeviceUiState> = _uiState.asStateFlow()

    /**
     * The cached list is shown at once and then refreshed from the server. Only an empty cache
     * shows the spinner while the server answers.
     */
    fun bootstrapDevices() {
        viewModelScope.launch {
            try {
                val cached = repository.loadCachedDevices()
                _uiState.update { it.copy(devices = cached) }
                // Three cached devices give force = false and no spinner; an empty cache gives
                // force = true. fetchDevices starts its own coroutine, so its errors are handled
                // there and not by the catch below.
                fetchDevices(force = cached.isEmpty())
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message ?: "Load failed") }
            }
        }
    }

    /**
     * A forced fetch shows the spinner; otherwise the list on screen is refreshed silently.
     * DeviceRepository.fetchDevices falls back to the cached list when the server fails.
     */
    fun fetchDevices(force: Boolean) {
        viewModelScope.launch {
            // A silent refresh leaves any earlier errorMessage on screen.
            if (force) _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val devices = repository.fetchDevices()
                _uiState.update {
                    // isKnownEmpty is set only from a fetch or unbind result, never from the cache
                    // read in bootstrapDevices.
                    it.copy(isLoading = false, devices = devices, isKnownEmpty = devices.isEmpty())
                }
            } catch (e: Exception) {
                // The devices already shown stay in place on failure.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Load failed") }
            }
        }
    }

    /**
     * The list is re-read from the cache, which the repository updates after the server call.
     */
    fun updateAlias(macAddress: String, alias: String) {
        viewModelScope.launch {
            // Both messages are cleared first, so an old success or error never shows beside the
            // new result.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            try {
                repository.updateDeviceAlias(macAddress, alias)
                val devices = repository.loadCachedDevices()
                _uiState.update { it.copy(isLoading = false, devices = devices, successMessage = "Device name updated") }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Update failed") }
            }
        }
    }

    /**
     * onSuccess runs only after the server call and the cache delete have both succeeded.
     */
    fun unbindDevice(macAddress: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            try {
                repository.unbindDevice(macAddress)
                val devices = repository.loadCachedDevices()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        devices = devices,
                        isKnownEmpty = devices.isEmpty(),
                        successMessage = "Device removed"
                    )
                }
                // Runs after the state update; a failure in either repository call skips it.
                onSuccess()
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Unbind failed") }
            }
        }
    }

    fun clearError() {
        // successMessage and isLoading are left as they are.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
