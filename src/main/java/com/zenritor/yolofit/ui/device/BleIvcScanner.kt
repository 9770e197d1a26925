/*
 * Runs one Bluetooth LE scan for a device whose advertised name starts with "IVC", and reports the
 * first match, a timeout or an error through the callbacks given to start. start checks the
 * adapter and the LE scanner, sets a timeout on the main looper, then scans with no filters. Each
 * outcome calls stop before its callback, which cancels the timeout, stops the scan and clears the
 * shared fields. No permission checks are made here.
 */
package com.zenritor.yolofit.ui.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper

@SuppressLint("MissingPermission")
class BleIvcScanner(context: Context) {

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null
    private var timeoutRunnable: Runnable? = null

    fun start(
        timeoutMs: Long,
        onDeviceFound: (address: String, displayName: String) -> Unit,
        onTimeout: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Tearing down any earlier scan first keeps at most one scan callback and one timeout
        // active for each instance.
        stop()

        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            onError("Bluetooth is unavailable. Please enable Bluetooth.")
            return
        }

        val bleScanner = adapter.bluetoothLeScanner
        if (bleScanner == null) {
            onError("BLE scanner is unavailable on this device.")
            return
        }

        scanner = bleScanner
        callback = object : ScanCallback() {

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result ?: return

                // Falls back from the advertised name to the device's name, and then to an empty
                // string, which fails the case-sensitive "IVC" check below.
                val advertisedName =
                    result.scanRecord?.deviceName
                        ?: result.device?.name
                        .orEmpty()

                if (!advertisedName.startsWith("IVC")) return

                // A matching name with no usable address is skipped, and scanning continues.
                val mac = extractMacAddress(result) ?: return

                // Stopping first removes the pending timeout before the caller is told about the
                // device.
                stop()
                onDeviceFound(
                    mac,
                    advertisedName.ifBlank { "IVC Device" }
                )
            }

            override fun onScanFailed(errorCode: Int) {
                stop()
                onError("BLE scan failed: $errorCode")
            }
        }

        timeoutRunnable = Runnable {
            stop()
            onTimeout()
        }

        // Posted before scanning starts; if stop is not called within timeoutMs, it stops the scan
        // and calls onTimeout.
        mainHandler.postDelayed(timeoutRunnable!!, timeoutMs)

        bleScanner.startScan(
            null,
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            callback
        )
    }

    fun stop() {
        timeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
        }

        timeoutRunnable = null

        try {
            // stopScan needs the same callback instance that was passed to startScan; a
            // SecurityException is swallowed so that the fields are still cleared.
            scanner?.takeIf { callback != null }
                ?.stopScan(callback)
        } catch (_: SecurityException) {
        }

        callback = null
        scanner = null
    }

    private fun extractMacAddress(result: ScanResult): String? {

        // 1. Manufacturer Specific Data
        val manufacturerData =
            result.scanRecord?.manufacturerSpecificData

        if (manufacturerData?.size() ?: 0 > 0) {

            for (i in 0 until manufacturerData!!.size()) {

                val data = manufacturerData.valueAt(i) ?: continue

                if (data.size >= 6) {

                    // The first manufacturer entry, in ascending id order, with at least six bytes
                    // wins, and its last six bytes become the address; for example, 0A 00 01 02 03
                    // 04 05 06 gives "01:02:03:04:05:06".
                    return data.takeLast(6)
                        .joinToString(":") {
                            "%02X".format(it)
                        }
                }
            }
        }

        // 2. Service Data
        result.scanRecord?.serviceData
            ?.values
            ?.forEach { data ->

                if (data != null && data.size >= 6) {

                    // Reached only when no manufacturer entry qualified; the same six-byte rule
                    // applies, in map iteration order.
                    return data.takeLast(6)
                        .joinToString(":") {
                            "%02X".format(it)
                        }
                }
            }

        // 3. Device address, unless it is the placeholder address
        return result.device
            ?.address
            ?.takeIf {
                it != "02:00:00:00:00:00"
            }
    }
}
