/*
 * Runs one measurement against a BLE scale whose advertised name starts with "IVC": it scans,
 * connects over GATT, enables notifications, sends the user profile, then handles notification
 * frames through the weight (D0), impedance (D1) and heart-rate (D2) stages. Progress goes to
 * onStage, one finished result to onMeasurementReady, and failures to onError with a bracketed
 * code. Stage flags, collected values and six Handler timeouts on the main looper are shared
 * state; each stage clears its own timeout and arms the next one. start must come first, and stop
 * cancels everything; both completion and error paths call stop.
 */
package com.zenritor.yolofit.ui.home

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.UUID

/**
 * Lint's permission check is silenced for the whole class; no runtime permission check is made
 * here, and only the stopScan calls catch SecurityException.
 */
@SuppressLint("MissingPermission")
class BleIvcMeasurementClient(
    private val context: Context
) {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var profile: MeasurementProfile? = null
    private var onStage: ((MeasurementRuntimeStage, String) -> Unit)? = null
    private var onMeasurementReady: ((MeasurementUploadData) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    /**
     * Guards emitMeasurementResult so onMeasurementReady fires at most once per start.
     */
    private var completed = false
    /**
     * These four flags record which stages reached a result; the disconnect handler reads them in
     * order to pick an error code.
     */
    private var hasD0Status = false
    private var hasD0Complete = false
    private var hasD1Result = false
    private var hasD2Result = false
    private var weightKg: Double? = null
    private var heartRate: Int? = null
    /**
     * Maps key names to the decimal string of a 32-bit value; the whole map is replaced each time
     * a D1 assembly completes.
     */
    private var impedancePayload: MutableMap<String, String> = mutableMapOf()
    /**
     * True only when the last completed assembly held every key in requiredImpedanceKeys; handleD2
     * ignores frames until then.
     */
    private var hasImpedanceCompleted = false
    /**
     * Ten names, the two frequency prefixes times the five positions that impedanceKey produces.
     */
    private val requiredImpedanceKeys = setOf(
        "z20KhzRightArmEnCode",
        "z20KhzLeftArmEnCode",
        "z20KhzTrunkEnCode",
        "z20KhzRightLegEnCode",
        "z20KhzLeftLegEnCode",
        "z100KhzRightArmEnCode",
        "z100KhzLeftArmEnCode",
        "z100KhzTrunkEnCode",
        "z100KhzRightLegEnCode",
        "z100KhzLeftLegEnCode"
    )
    /**
     * The multi-segment D1 payload being collected; null between assemblies.
     */
    private var d1Assembly: D1Assembly? = null
    /**
     * The last 20 D1/D2 frames as hex, kept only so emitErrorAndFail can log them.
     */
    private val recentRawFrames = ArrayDeque<String>()
    private var targetMac: String? = null
    /**
     * Checked by GATT callbacks and notification handling to drop events; stop sets it and
     * startScan clears it.
     */
    private var finished = false
    /**
     * Each Runnable is kept because removeCallbacks needs the same instance that was posted.
     */
    private var scanTimeout: Runnable? = null
    private var flowTimeout: Runnable? = null
    private var d1Timeout: Runnable? = null
    private var d2Timeout: Runnable? = null
    private var d0StatusTimeout: Runnable? = null
    private var d0CompleteTimeout: Runnable? = null

    fun start(
        profile: MeasurementProfile,
        targetMacAddress: String?,
        onStage: (MeasurementRuntimeStage, String) -> Unit,
        onMeasurementReady: (MeasurementUploadData) -> Unit,
        onError: (String) -> Unit
    ) {
        // Clears any earlier scan, GATT client and pending timeouts so none of them can fire into
        // the new callbacks.
        stop()
        this.profile = profile
        targetMac = targetMacAddress?.uppercase(Locale.ROOT)
        this.onStage = onStage
        this.onMeasurementReady = onMeasurementReady
        this.onError = onError
        // Resets all per-run state; a leftover weightKg or flag would let an old value pass into
        // the new result.
        completed = false
        hasD0Status = false
        hasD0Complete = false
        hasD1Result = false
        hasD2Result = false
        weightKg = null
        heartRate = null
        impedancePayload.clear()
        hasImpedanceCompleted = false
        d1Assembly = null
        recentRawFrames.clear()

        val adapter = bluetoothManager.adapter
        // These early failures call onError directly, so they carry no code, are not logged and
        // skip stop.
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
        onStage(MeasurementRuntimeStage.WAITING_LINK, "Hold handles, stand barefoot")
        startScan(bleScanner)

        // An overall 120-second limit on the whole flow; progress does not extend it, and only
        // stop cancels it.
        val timeoutTask = Runnable {
            emitErrorAndFail("E10", "Measurement timed out. Please retry.")
        }
        mainHandler.postDelayed(timeoutTask, 120000)
        flowTimeout = timeoutTask
    }

    /**
     * Cancels all six timeouts, stops scanning and closes the GATT client; fields already null are
     * skipped, so calling it twice is harmless.
     */
    fun stop() {
        scanTimeout?.let { mainHandler.removeCallbacks(it) }
        scanTimeout = null
        flowTimeout?.let { mainHandler.removeCallbacks(it) }
        flowTimeout = null
        d1Timeout?.let { mainHandler.removeCallbacks(it) }
        d1Timeout = null
        d2Timeout?.let { mainHandler.removeCallbacks(it) }
        d2Timeout = null
        d0StatusTimeout?.let { mainHandler.removeCallbacks(it) }
        d0StatusTimeout = null
        d0CompleteTimeout?.let { mainHandler.removeCallbacks(it) }
        d0CompleteTimeout = null
        // Set before the client is closed so that callbacks still in flight are ignored.
        finished = true
        try {
            scanCallback?.let { callback ->
                scanner?.stopScan(callback)
            }
        } catch (_: SecurityException) {
        }
        scanCallback = null
        scanner = null

        // Exceptions from close are swallowed so stop always reaches the field resets below.
        try {
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
        writeCharacteristic = null
    }

    private fun startScan(bleScanner: BluetoothLeScanner) {
        // Re-enables callbacks after the stop call at the start of start.
        finished = false
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val scanResult = result ?: return
                // Takes the scan-record name first and falls back to the device name; with
                // neither, the empty string fails the prefix check.
                val name = scanResult.scanRecord?.deviceName ?: scanResult.device?.name ?: ""
                if (!name.startsWith("IVC")) return
                val address = scanResult.device?.address?.uppercase(Locale.ROOT)
                // A known target MAC only rejects devices that report a different address
                if (!targetMac.isNullOrBlank() && !address.isNullOrBlank() && targetMac != address) return
                // The first match wins; scanning stops before connecting so no second device is
                // picked up.
                stopScanOnly()
                connectDevice(scanResult)
            }

            // Every scan error code maps to the same E01 failure.
            override fun onScanFailed(errorCode: Int) {
                emitErrorAndFail("E01", "Connection failed. Please keep close to the scale.")
            }
        }
        // No scan filters are passed, so every advertisement reaches onScanResult and filtering
        // happens there.
        bleScanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )

        // A 30-second limit for finding a scale; stopScanOnly cancels it once a device matches.
        val timeout = Runnable {
            emitErrorAndFail("E01", "Connection failed. No scale found nearby.")
        }
        mainHandler.postDelayed(timeout, 30000)
        scanTimeout = timeout
    }

    /**
     * Unlike stop, leaves the flow timeout, the GATT client and finished untouched so the
     * connection can proceed.
     */
    private fun stopScanOnly() {
        scanTimeout?.let { mainHandler.removeCallbacks(it) }
        scanTimeout = null
        try {
            scanCallback?.let { callback ->
                scanner?.stopScan(callback)
            }
        } catch (_: SecurityException) {
        }
        scanCallback = null
        scanner = null
    }

    private fun connectDevice(result: ScanResult) {
        val device = result.device ?: run {
            emitErrorAndFail("E01", "Connection failed. BLE device is unavailable.")
            return
        }
        onStage?.invoke(MeasurementRuntimeStage.SYNCING_USER, "Measuring weight")
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces a LE link;
        // the result arrives in gattCallback.
        gatt = device.connectGatt(
            context,
            false,
            gattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
    }

    /**
     * Each callback checks finished first, or through handleNotification, so events after stop or
     * completion are dropped.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gattRef: BluetoothGatt, status: Int, newState: Int) {
            if (finished) return
            // Any non-success status fails the run, whatever newState reports.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                emitErrorAndFail("E01", "Connection failed. Please retry.")
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Its outcome arrives in onServicesDiscovered.
                    gattRef.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Report the stage that was interrupted by the disconnect
                    val error = when {
                        // For example, a disconnect after the weight is final but before a D1 0xF1
                        // result gives E04.
                        !hasD0Status -> "E02" to "No device data received after connection."
                        !hasD0Complete -> "E03" to "Weight measurement was interrupted."
                        !hasD1Result -> "E04" to "Body fat measurement was interrupted."
                        // If the D1 result arrived but impedance never completed, none of these
                        // match and the generic E01 is used.
                        hasImpedanceCompleted && !hasD2Result -> "E06" to "Heart rate measurement was interrupted."
                        else -> "E01" to "Device disconnected during measurement."
                    }
                    emitErrorAndFail(error.first, error.second)
                }
            }
        }

        override fun onServicesDiscovered(gattRef: BluetoothGatt, status: Int) {
            if (finished) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                emitErrorAndFail("E07", "Bluetooth service is unavailable.")
                return
            }
            val service = gattRef.getService(SERVICE_UUID)
            if (service == null) {
                emitErrorAndFail("E07", "Bluetooth service is unavailable.")
                return
            }
            // Service, write and notify characteristics are checked separately, and each missing
            // piece gives the same E07.
            writeCharacteristic = service.getCharacteristic(WRITE_UUID)
            val notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID)
            if (writeCharacteristic == null || notifyCharacteristic == null) {
                emitErrorAndFail("E07", "Bluetooth service is unavailable.")
                return
            }
            // Notifications are enabled locally and then on the scale by writing the configuration
            // descriptor; the profile is sent only after that write succeeds, so early frames are
            // not missed.
            gattRef.setCharacteristicNotification(notifyCharacteristic, true)
            val descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID)
            if (descriptor != null) {
                // API 33 and later pass the value in the call; older levels set descriptor.value
                // and then write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gattRef.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gattRef.writeDescriptor(descriptor)
                }
            } else {
                // Without the descriptor, the profile is sent at once.
                sendC1()
                // Allows 30 seconds for the first D0 frame in state 3 or 4.
                startD0StatusTimeout()
            }
        }

        override fun onDescriptorWrite(
            gattRef: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            if (finished) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendC1()
                startD0StatusTimeout()
            } else {
                emitErrorAndFail("E07", "Bluetooth notification setup failed.")
            }
        }

        // Newer stack callback that carries the value; both overloads feed handleNotification.
        override fun onCharacteristicChanged(
            gattRef: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleNotification(value)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gattRef: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Older callback reads the characteristic's value; a null value is dropped.
            handleNotification(characteristic.value ?: return)
        }
    }

    private fun handleNotification(data: ByteArray) {
        if (finished) return
        // Frames under 5 bytes are dropped; byte 2 holds the command.
        if (data.size < 5) return
        // Logged before dispatch, so D1/D2 frames that are later ignored still show in error logs.
        recordRawFrameIfNeeded(data)

        val command = data[2].toInt() and 0xFF
        // Only a C1 frame of 9 or more bytes starting with 0xFA reports progress; other C1 frames
        // fall through and the when ignores them.
        if (command == 0xC1 && data.size >= 9 && (data[0].toInt() and 0xFF) == 0xFA) {
            onStage?.invoke(MeasurementRuntimeStage.MEASURING_WEIGHT, "Measuring weight")
            return
        }

        when (command) {
            0xD0 -> handleD0(data)
            0xD1 -> handleD1(data)
            0xD2 -> handleD2(data)
        }
    }

    /**
     * Byte 3 holds control flags, byte 4 the state, byte 5 the unit and divisor nibbles, and bytes
     * 6 and 7 the big-endian raw weight.
     */
    private fun handleD0(data: ByteArray) {
        if (data.size < 8) return
        val control = data[3].toInt() and 0xFF
        val measurementState = (data[4].toInt() and 0xFF)
        // Either state counts as the first status, which cancels the status timeout.
        if (measurementState == 3 || measurementState == 4) {
            hasD0Status = true
            d0StatusTimeout?.let { mainHandler.removeCallbacks(it) }
            d0StatusTimeout = null
        }
        // Acknowledged only when control bit 0 is set and the weight is final.
        if ((control and 1) == 1 && measurementState == 4) {
            sendD0Ack()
        }
        if (measurementState == 3) {
            onStage?.invoke(MeasurementRuntimeStage.MEASURING_WEIGHT, "Measuring weight")
            // Only the first state-3 frame arms the 30-second completion timeout; later ones do
            // not extend it.
            if (d0CompleteTimeout == null) {
                startD0CompleteTimeout()
            }
            return
        }
        if (measurementState != 4) return
        d0CompleteTimeout?.let { mainHandler.removeCallbacks(it) }
        d0CompleteTimeout = null

        // An unknown divisor nibble drops the frame before hasD0Complete is set, and the
        // completion timeout is already cancelled at this point.
        val weightDivisor = d0WeightDivisor(data[5].toInt() and 0xFF) ?: return
        val weightUnit = d0WeightUnit(data[5].toInt() and 0xFF)
        // Example: byte 5 = 0x12 and bytes 0x05 0x14 give raw 1300 divided by 10, which is 130.0;
        // unit nibble 2 means lb, so weightKg is about 58.97.
        val weightValue = ((data[6].toInt() and 0xFF) shl 8 or (data[7].toInt() and 0xFF)) / weightDivisor
        weightKg = if (weightUnit == "lb") weightValue / 2.2046226218 else weightValue
        hasD0Complete = true

        onStage?.invoke(MeasurementRuntimeStage.MEASURING_IMPEDANCE, "Measuring body fat")
        d1Timeout?.let { mainHandler.removeCallbacks(it) }
        // A 60-second wait for the D1 result; if it passes, the weight alone is reported, which is
        // set at this point. A repeated state-4 frame re-arms it.
        val timeout = Runnable {
            if (!hasD1Result) {
                emitMeasurementResult("scale_weight_only")
            }
        }
        mainHandler.postDelayed(timeout, 60000)
        d1Timeout = timeout
    }

    private fun handleD1(data: ByteArray) {
        if (data.size < 6) return
        // Impedance frames are ignored until the weight is final. Byte 3 holds the function flag,
        // byte 4 the segment info and byte 5 the result code.
        if (!hasD0Complete) return

        val functionFlag = data[3].toInt() and 0xFF
        val packetInfo = data[4].toInt() and 0xFF
        val resultCode = data[5].toInt() and 0xFF

        // Frames with flag 0x03 carry a segment; each one is acknowledged, echoing its packetInfo.
        if (functionFlag == 0x03) {
            sendD1Ack(packetInfo)
            collectD1Segment(data, packetInfo)
        }

        when {
            resultCode in 0x01..0x0A -> {
                onStage?.invoke(MeasurementRuntimeStage.MEASURING_IMPEDANCE, "Measuring body fat")
            }
            // The heart-rate stage starts here only if impedance already completed; otherwise
            // collectD1Segment starts it, so either arrival order works.
            resultCode == 0xF1 -> {
                hasD1Result = true
                d1Timeout?.let { mainHandler.removeCallbacks(it) }
                d1Timeout = null
                if (hasImpedanceCompleted) {
                    onStage?.invoke(MeasurementRuntimeStage.MEASURING_HEART_RATE, "Measuring heart rate")
                    startD2Timeout()
                }
            }
            // These codes end the run at once with a weight-only result.
            resultCode == 0xF2 || resultCode == 0xF3 -> {
                emitMeasurementResult("scale_weight_only")
            }
        }
    }

    private fun handleD2(data: ByteArray) {
        if (data.size < 6) return
        // Heart-rate frames count only after full impedance. Byte 3 holds packetInfo, byte 4 the
        // result code, and byte 5 the rate for code 0x02.
        if (!hasImpedanceCompleted) return

        val packetInfo = data[3].toInt() and 0xFF
        val resultCode = data[4].toInt() and 0xFF

        if (resultCode == 0x01) {
            onStage?.invoke(MeasurementRuntimeStage.MEASURING_HEART_RATE, "Measuring heart rate")
            return
        }

        if (resultCode == 0x02) {
            hasD2Result = true
            d2Timeout?.let { mainHandler.removeCallbacks(it) }
            d2Timeout = null
            heartRate = data[5].toInt() and 0xFF
            sendD2Ack()
            emitMeasurementResult(null)
            return
        }

        // Finishes without a heart rate but still acknowledges the frame.
        if (resultCode == 0x03) {
            hasD2Result = true
            d2Timeout?.let { mainHandler.removeCallbacks(it) }
            d2Timeout = null
            sendD2Ack()
            emitMeasurementResult("no_heart_rate")
            return
        }

        // Fallback: a packetInfo from 30 to 220 is taken as the rate, with no acknowledgement.
        if (packetInfo in 0x1E..0xDC) {
            heartRate = packetInfo
            hasD2Result = true
            emitMeasurementResult(null)
        }
    }

    private fun collectD1Segment(data: ByteArray, packetInfo: Int) {
        // Low nibble: segment number, high nibble: total segment count
        val seq = packetInfo and 0x0F
        // Example: 0x21 gives segment 1 of 2.
        val total = (packetInfo and 0xF0) shr 4
        // A zero segment number or total ignores the segment, although the frame was already
        // acknowledged.
        if (seq <= 0 || total <= 0) return
        // Skips the 6 header bytes and the final byte; a 6- or 7-byte frame gives an empty
        // payload.
        val payload = data.copyOfRange(6, maxOf(6, data.size - 1))
        // Starts over when nothing is pending, the total changes, or segment 1 arrives again, so
        // earlier segments are discarded.
        val assembly = if (d1Assembly == null || d1Assembly?.total != total || seq == 1) {
            D1Assembly(total, mutableMapOf())
        } else {
            d1Assembly
        } ?: D1Assembly(total, mutableMapOf())
        // A repeated segment number overwrites the earlier payload.
        assembly.received[seq] = payload
        d1Assembly = assembly
        // Counts distinct segment numbers; a number above total still counts here but is left out
        // of the merge loop.
        if (assembly.received.size < assembly.total) return

        val merged = mutableListOf<Byte>()
        // Joins segments in number order, whatever order they arrived in.
        for (index in 1..assembly.total) {
            assembly.received[index]?.forEach { merged.add(it) }
        }
        val parsedPayload = parseImpedancePayload(merged.toByteArray())
        impedancePayload.clear()
        impedancePayload.putAll(parsedPayload)
        hasImpedanceCompleted = parsedPayload.keys.containsAll(requiredImpedanceKeys)
        if (hasImpedanceCompleted && hasD1Result) {
            onStage?.invoke(MeasurementRuntimeStage.MEASURING_HEART_RATE, "Measuring heart rate")
            startD2Timeout()
        }
        // Cleared so the next segment 1 starts a new assembly.
        d1Assembly = null
    }

    private fun parseImpedancePayload(merged: ByteArray): Map<String, String> {
        val payload = mutableMapOf<String, String>()
        var index = 0
        // Each entry is 5 bytes: frequency/position byte followed by a big-endian 32-bit value
        while (index + 4 < merged.size) {
            val freqPositionByte = merged[index].toInt() and 0xFF
            val freq = (freqPositionByte shr 4) and 0x0F
            val position = freqPositionByte and 0x0F
            val key = impedanceKey(freq, position)
            if (key != null) {
                // Built as a Long so a top byte of 0x80 or more stays positive. Example: 0x22 00
                // 00 01 F4 gives z20KhzLeftArmEnCode = "500".
                val value = ((merged[index + 1].toLong() and 0xFF) shl 24) or
                    ((merged[index + 2].toLong() and 0xFF) shl 16) or
                    ((merged[index + 3].toLong() and 0xFF) shl 8) or
                    (merged[index + 4].toLong() and 0xFF)
                payload[key] = value.toString()
            }
            index += 5
        }
        return payload
    }

    private fun impedanceKey(freq: Int, position: Int): String? {
        // High nibble 2 selects the z20Khz prefix and 5 selects z100Khz; any other value yields no
        // key.
        if (freq != 0x02 && freq != 0x05) return null
        val prefix = if (freq == 0x02) "z20Khz" else "z100Khz"
        return when (position) {
            0x02 -> "${prefix}LeftArmEnCode"
            0x03 -> "${prefix}RightArmEnCode"
            0x04 -> "${prefix}LeftLegEnCode"
            0x05 -> "${prefix}RightLegEnCode"
            0x0A -> "${prefix}TrunkEnCode"
            else -> null
        }
    }

    /**
     * Replaces any pending D2 timeout; after 60 seconds, whatever was collected is reported as
     * no_heart_rate.
     */
    private fun startD2Timeout() {
        d2Timeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            emitMeasurementResult("no_heart_rate")
        }
        mainHandler.postDelayed(timeout, 60000)
        d2Timeout = timeout
    }

    /**
     * Allows 30 seconds for the first D0 status frame before failing with E02.
     */
    private fun startD0StatusTimeout() {
        d0StatusTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            if (!hasD0Status) {
                emitErrorAndFail("E02", "No device data received in time.")
            }
        }
        mainHandler.postDelayed(timeout, 30000)
        d0StatusTimeout = timeout
    }

    /**
     * Allows 30 seconds from the first state-3 frame to a final weight before failing with E03.
     */
    private fun startD0CompleteTimeout() {
        d0CompleteTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            if (!hasD0Complete) {
                emitErrorAndFail("E03", "Weight measurement timed out.")
            }
        }
        mainHandler.postDelayed(timeout, 30000)
        d0CompleteTimeout = timeout
    }

    /**
     * Without a weight this returns silently and leaves completed false, so a later call can still
     * report.
     */
    private fun emitMeasurementResult(measurementType: String?) {
        if (completed) return
        val weight = weightKg ?: return
        completed = true
        // Set before the callbacks run so notifications arriving meanwhile are ignored.
        finished = true
        onStage?.invoke(MeasurementRuntimeStage.UPLOADING, "Calculating data")
        // The device address is read here, while gatt is still set; stop clears it afterwards.
        onMeasurementReady?.invoke(
            MeasurementUploadData(
                weight,
                heartRate,
                impedancePayload.toMap(),
                measurementType,
                gatt?.device?.address
            )
        )
        stop()
    }

    /**
     * The second byte equals the full length with checksum: 6 bytes plus 1 gives 0x07, as 0x08 for
     * D1 and 0x12 for C1.
     */
    private fun sendD0Ack() {
        writePacket(intArrayOf(0xFD, 0x07, 0xD0, 0x01, 0x00, 0x00))
    }

    private fun sendD1Ack(packetInfo: Int) {
        writePacket(intArrayOf(0xFD, 0x08, 0xD1, 0x00, packetInfo, 0x00, 0x00))
    }

    private fun sendD2Ack() {
        writePacket(intArrayOf(0xFD, 0x07, 0xD2, 0x01, 0x00, 0x00))
    }

    private fun writePacket(header: IntArray) {
        // Sends nothing until services are discovered and the write characteristic is known.
        val gattRef = gatt ?: return
        val write = writeCharacteristic ?: return
        val payload = header.toMutableList()
        // XOR checksum over all header bytes
        payload.add(payload.reduce { acc, value -> acc xor value })
        // Writes skip the response whenever the characteristic allows it.
        write.writeType = if ((write.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        // toByte keeps the low 8 bits, so values above 0x7F become negative bytes with the same
        // bit pattern.
        val packet = payload.map { it.toByte() }.toByteArray()
        writeCharacteristicBytes(gattRef, write, packet)
    }

    private fun sendC1() {
        val gattRef = gatt ?: return
        val write = writeCharacteristic ?: return
        val currentProfile = profile ?: return
        // A gender of 1 gives 1, and any other value gives 0.
        val genderCode = if (currentProfile.gender == 1) 1 else 0
        // Clamped to 0..255 to fit one byte; a height of 300 is sent as 255.
        val age = clampByte(currentProfile.age)
        val height = clampByte(currentProfile.heightCm)
        // The unit check ignores case; any unit other than "lb" sends 0x20.
        val unitCode = if (currentProfile.weightUnit.lowercase(Locale.ROOT) == "lb") 0x22 else 0x20
        val packet = mutableListOf(
            0xFD, 0x12, 0xC1, 0x00, 0x00, 0x00, genderCode, height, age, 0x00,
            unitCode, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        )
        val checksum = packet.reduce { acc, value -> acc xor value }
        packet.add(checksum)
        write.writeType = if ((write.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val bytes = packet.map { it.toByte() }.toByteArray()
        writeCharacteristicBytes(gattRef, write, bytes)
    }

    private fun writeCharacteristicBytes(
        gattRef: BluetoothGatt,
        write: BluetoothGattCharacteristic,
        bytes: ByteArray
    ) {
        // Uses the write type already set on the characteristic; older API levels write through
        // the deprecated value field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gattRef.writeCharacteristic(write, bytes, write.writeType)
        } else {
            @Suppress("DEPRECATION")
            write.value = bytes
            @Suppress("DEPRECATION")
            gattRef.writeCharacteristic(write)
        }
    }

    /**
     * Logs with the recent raw frames, passes the coded message to onError, then stops everything.
     */
    private fun emitErrorAndFail(code: String, message: String) {
        val rawFrames = recentRawFrames.joinToString(separator = " | ")
        if (rawFrames.isNotBlank()) {
            Log.w(TAG, "Measurement error[$code]: $message; raw=$rawFrames")
        } else {
            Log.w(TAG, "Measurement error[$code]: $message")
        }
        onError?.invoke("[$code] $message")
        stop()
    }

    private fun recordRawFrameIfNeeded(data: ByteArray) {
        if (data.size < 3) return
        val command = data[2].toInt() and 0xFF
        when (command) {
            // Only D1 and D2 frames are kept, as uppercase hex; past 20 entries the oldest are
            // dropped.
            0xD1, 0xD2 -> {
                val hex = data.joinToString(" ") { byte -> String.format(Locale.US, "%02X", byte.toInt() and 0xFF) }
                recentRawFrames.addLast("${if (command == 0xD1) "D1" else "D2"}: $hex")
                while (recentRawFrames.size > 20) {
                    recentRawFrames.removeFirst()
                }
            }
        }
    }

    private fun clampByte(value: Int): Int = maxOf(0, minOf(255, value))

    private fun d0WeightDivisor(value: Int): Double? {
        // The high nibble of byte 5 picks the divisor; values 6 to 15 give null, which drops the
        // D0 frame.
        return when ((value and 0xF0) shr 4) {
            0 -> 1.0
            1 -> 10.0
            2 -> 100.0
            3 -> 1000.0
            4 -> 20.0
            5 -> 200.0
            else -> null
        }
    }

    private fun d0WeightUnit(value: Int): String {
        // A low nibble of 2 means pounds; every other value is treated as kilograms.
        return if ((value and 0x0F) == 0x02) "lb" else "kg"
    }

    /**
     * total comes from the high nibble of packetInfo; received maps each segment number to its
     * payload.
     */
    private data class D1Assembly(
        val total: Int,
        val received: MutableMap<Int, ByteArray>
    )

    companion object {
        private const val TAG = "MeasurementFlow"
        private val SERVICE_UUID = UUID.fromString("0000FEE0-0000-1000-8000-00805F9B34FB")
        private val WRITE_UUID = UUID.fromString("0000FEE2-0000-1000-8000-00805F9B34FB")
        private val NOTIFY_UUID = UUID.fromString("0000FEE4-0000-1000-8000-00805F9B34FB")
        /**
         * The standard client characteristic configuration descriptor, written to turn on
         * notifications.
         */
        private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
