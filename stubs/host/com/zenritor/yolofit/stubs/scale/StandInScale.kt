// Stands in for the IVC Bluetooth body-composition scale (the device itself is not rebuilt). It
// lives on Robolectric's Bluetooth shadows: it advertises as "IVC-xxxx" with manufacturer data
// ending in its MAC, offers GATT service 0000FEE0 (write FEE2, notify FEE4 with descriptor 2902)
// and speaks the frames BleIvcMeasurementClient reads and writes: C1 user command and its reply,
// D0 weight, D1 impedance in acked segments, D2 heart rate. Every frame is computed from the
// weight, impedances and heart rate it is placed with.
package com.zenritor.yolofit.stubs.scale

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.math.roundToLong

class StandInScale private constructor(
    private val macAddress: String,
    private val weightKg: Double,
    private val impedances: Impedances?,
    private val heartRate: Int?,
    private val weightDivisor: Int,
    private val segmentBytes: Int,
    private val silentFrom: Phase?
) {
    /** Body segments with the position nibble the scale puts in each impedance entry. */
    enum class Segment(val code: Int) { LEFT_ARM(0x2), RIGHT_ARM(0x3), LEFT_LEG(0x4), RIGHT_LEG(0x5), TRUNK(0xA) }

    /** Impedances in ohms at 20 kHz and 100 kHz for each of the five segments. */
    data class Impedances(val at20kHz: Map<Segment, Long>, val at100kHz: Map<Segment, Long>)

    /** A phase from which the scale sends nothing more, as a scale that stalls would. */
    enum class Phase { WEIGHING, FINAL_WEIGHT, HEART_RATE }

    /** The user the app sent in its C1 command, as the scale read it. */
    data class User(val gender: Int, val heightCm: Int, val age: Int, val pounds: Boolean)

    var user: User? = null
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device: BluetoothDevice = adapter.getRemoteDevice(macAddress)
    private val name = "IVC-" + macAddress.takeLast(5).replace(":", "")
    private val scanResult: ScanResult
    private var session: Session? = null
    private var lastActivity = SystemClock.uptimeMillis()
    private var poweredOn = true

    private val tick = object : Runnable {
        override fun run() {
            if (!poweredOn) return
            val now = SystemClock.uptimeMillis()
            if (session?.isOver() == true) {
                session = null
                lastActivity = now
            }
            if (now - lastActivity > SLEEP_AFTER_MS) {
                powerOff()
                return
            }
            if (session == null) advertise()
            handler.postDelayed(this, ADVERTISE_INTERVAL_MS)
        }
    }

    init {
        shadowOf(device).setName(name)
        val mac = macBytes()
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        // Advertising data: flags, complete local name, manufacturer data (company id, then MAC).
        val record = byteArrayOf(0x02, 0x01, 0x06) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((mac.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + mac
        // A fixed RSSI of -55 and a timestamp taken once here, so every advertisement repeats
        // both, where real scans report a fresh signal strength and time for each packet.
        scanResult = ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos())
        shadowOf(device).setGattConnectionInterceptor { gatt -> session = Session(gatt) }
        handler.post(tick)
    }

    /** Stops advertising and drops any connection, as the scale does when it goes to sleep. */
    private fun powerOff() {
        poweredOn = false
        handler.removeCallbacksAndMessages(null)
        session?.let { if (!it.isOver()) shadowOf(it.gatt).notifyDisconnection(macAddress) }
        session = null
    }

    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        // A copy, because a client stops its scan from inside the callback.
        shadowOf(scanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult)
        }
    }

    private fun macBytes(): ByteArray =
        macAddress.split(":").map { it.toInt(16).toByte() }.toByteArray()

    /** One GATT connection from the app, from connect to close. */
    private inner class Session(val gatt: BluetoothGatt) {
        private val shadow = shadowOf(gatt)
        private val appCallback: BluetoothGattCallback = shadow.gattCallback
        private val notify = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
            )
        }
        private var connected = false
        private var notifying = false
        private var pounds = false
        private var expectedAck: ByteArray? = null
        private var onAck: (() -> Unit)? = null

        init {
            val write = BluetoothGattCharacteristic(
                WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(write)
            service.addCharacteristic(notify)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notify)
            // The scale sees what the app writes: the shadow reports each write to the callback.
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    appCallback.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                    appCallback.onServicesDiscovered(gatt, status)

                @Suppress("DEPRECATION")
                override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                    notifying = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
                    appCallback.onDescriptorWrite(gatt, descriptor, status)
                }

                @Suppress("DEPRECATION")
                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    characteristic.value?.let { received(it.copyOf()) }
                    appCallback.onCharacteristicWrite(gatt, characteristic, status)
                }
            })
            later { connected = true; shadow.notifyConnection(macAddress) }
        }

        fun isOver(): Boolean = shadow.isClosed || (connected && !shadow.isConnected)

        private fun received(packet: ByteArray) {
            lastActivity = SystemClock.uptimeMillis()
            if (packet.size < 4 || (packet[0].toInt() and 0xFF) != 0xFD) return
            if (xor(packet, packet.size - 1) != (packet.last().toInt() and 0xFF)) return
            if ((packet[2].toInt() and 0xFF) == 0xC1 && packet.size == 0x12) {
                userCommand(packet)
                return
            }
            val ack = expectedAck ?: return
            if (packet.contentEquals(ack)) {
                val next = onAck
                expectedAck = null
                onAck = null
                next?.let { later(it) }
            }
        }

        private fun userCommand(packet: ByteArray) {
            val gender = packet[6].toInt() and 0xFF
            val height = packet[7].toInt() and 0xFF
            val age = packet[8].toInt() and 0xFF
            pounds = (packet[10].toInt() and 0xFF) == 0x22
            user = User(gender, height, age, pounds)
            sendAll(listOf(frame(0xC1, 0x00, gender, height, age, packet[10].toInt() and 0xFF))) {
                if (silentFrom != Phase.WEIGHING) weigh()
            }
        }

        private fun weigh() {
            // The reading settles towards the weight before the final frame.
            val measuring = listOf(0.6, 0.9, 0.98).map { d0(state = 3, control = 0x00, kg = weightKg * it) }
            sendAll(measuring) {
                if (silentFrom == Phase.FINAL_WEIGHT) return@sendAll
                sendAwaitingAck(d0(state = 4, control = 0x01, kg = weightKg), packet(0xFD, 0xD0, 0x01, 0x00, 0x00)) {
                    if (impedances != null) measureImpedance(impedances)
                }
            }
        }

        private fun d0(state: Int, control: Int, kg: Double): ByteArray {
            val unitNibble = if (pounds) 0x2 else 0x1
            val shown = if (pounds) kg * LB_PER_KG else kg
            val raw = (shown * weightDivisor).roundToLong().toInt()
            return frame(0xD0, control, state, (divisorCode() shl 4) or unitNibble, raw shr 8 and 0xFF, raw and 0xFF)
        }

        private fun divisorCode(): Int = when (weightDivisor) {
            1 -> 0
            10 -> 1
            100 -> 2
            1000 -> 3
            20 -> 4
            200 -> 5
            else -> error("The scale has no encoding for divisor $weightDivisor")
        }

        private fun measureImpedance(values: Impedances) {
            val progress = (1..10).map { frame(0xD1, 0x01, 0x00, it) }
            // Five-byte entries: frequency nibble and position nibble, then the value big-endian.
            val entries = mutableListOf<Byte>()
            listOf(0x2 to values.at20kHz, 0x5 to values.at100kHz).forEach { (freq, bySegment) ->
                Segment.entries.forEach { segment ->
                    val ohms = bySegment.getValue(segment)
                    entries += ((freq shl 4) or segment.code).toByte()
                    (24 downTo 0 step 8).forEach { shift -> entries += (ohms shr shift and 0xFF).toByte() }
                }
            }
            // The segment count travels in one nibble.
            val chunks = entries.chunked(segmentBytes).also { require(it.size <= 15) }
            sendAll(progress) { sendSegment(chunks, 1) }
        }

        private fun sendSegment(chunks: List<List<Byte>>, seq: Int) {
            val packetInfo = (chunks.size shl 4) or seq
            // No MTU limit applies here. With the default 13 bytes a segment frame is 20 bytes
            // (header, length, command, three info bytes, 13 payload bytes, checksum), exactly the
            // 20 a notification carries at the default ATT MTU of 23. A larger segmentBytes still
            // arrives whole here, which a real link at that MTU would not carry.
            val segment = frame(0xD1, 0x03, packetInfo, 0x00, *chunks[seq - 1].map { it.toInt() and 0xFF }.toIntArray())
            sendAwaitingAck(segment, packet(0xFD, 0xD1, 0x00, packetInfo, 0x00, 0x00)) {
                if (seq < chunks.size) {
                    sendSegment(chunks, seq + 1)
                } else {
                    send(frame(0xD1, 0x01, 0x00, 0xF1))
                    if (silentFrom != Phase.HEART_RATE) later { measureHeartRate() }
                }
            }
        }

        private fun measureHeartRate() {
            val measuring = List(2) { frame(0xD2, 0x00, 0x01, 0x00) }
            sendAll(measuring) {
                val result = if (heartRate != null) frame(0xD2, 0x00, 0x02, heartRate) else frame(0xD2, 0x00, 0x03, 0x00)
                sendAwaitingAck(result, packet(0xFD, 0xD2, 0x01, 0x00, 0x00)) {}
            }
        }

        /** The app acks from inside the notification, so the ack is expected before sending. */
        private fun sendAwaitingAck(frame: ByteArray, ack: ByteArray, then: () -> Unit) {
            expectedAck = ack
            onAck = then
            send(frame)
        }

        private fun sendAll(frames: List<ByteArray>, then: () -> Unit) {
            if (frames.isEmpty()) {
                later(then)
                return
            }
            later {
                send(frames.first())
                sendAll(frames.drop(1), then)
            }
        }

        private fun send(frame: ByteArray) {
            if (isOver() || !notifying) return
            lastActivity = SystemClock.uptimeMillis()
            // Called straight on the main looper, where the platform delivers GATT callbacks on a
            // binder thread unless the app passed a handler to connectGatt.
            appCallback.onCharacteristicChanged(gatt, notify, frame)
        }

        private fun later(action: () -> Unit) {
            handler.postDelayed({ if (!isOver()) action() }, FRAME_GAP_MS)
        }
    }

    companion object {
        private val SERVICE_UUID = UUID.fromString("0000FEE0-0000-1000-8000-00805F9B34FB")
        private val WRITE_UUID = UUID.fromString("0000FEE2-0000-1000-8000-00805F9B34FB")
        private val NOTIFY_UUID = UUID.fromString("0000FEE4-0000-1000-8000-00805F9B34FB")
        private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        private const val LB_PER_KG = 2.2046226218
        private const val FRAME_GAP_MS = 100L
        private const val ADVERTISE_INTERVAL_MS = 100L
        private const val SLEEP_AFTER_MS = 90_000L
        private val placed = HashMap<String, StandInScale>()

        /**
         * Puts a scale with these readings within reach and turns the phone's Bluetooth on. It
         * advertises until a client connects and again after the client lets go, and sleeps after
         * 90 s without traffic. impedances null is a weight-only scale: it stops after the weight.
         * heartRate null reports a failed heart-rate reading. weightDivisor picks the D0 encoding
         * (1, 10, 100, 1000, 20 or 200); segmentBytes is the impedance payload per D1 frame.
         * Placing a scale again with the same MAC replaces the earlier one.
         */
        fun place(
            mac: String,
            weightKg: Double,
            impedances: Impedances? = null,
            heartRate: Int? = null,
            weightDivisor: Int = 100,
            segmentBytes: Int = 13,
            silentFrom: Phase? = null
        ): StandInScale {
            val address = mac.uppercase()
            placed.remove(address)?.powerOff()
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            return StandInScale(address, weightKg, impedances, heartRate, weightDivisor, segmentBytes, silentFrom)
                .also { placed[address] = it }
        }

        /** A scale frame: header 0xFA, length with the checksum, command, body, XOR checksum. */
        private fun frame(command: Int, vararg body: Int): ByteArray = packet(0xFA, command, *body)

        /** The app's packets have the same layout with header 0xFD. */
        private fun packet(header: Int, command: Int, vararg body: Int): ByteArray {
            val bytes = intArrayOf(header, body.size + 4, command, *body)
            return (bytes + xor(bytes.map { it.toByte() }.toByteArray(), bytes.size)).map { it.toByte() }.toByteArray()
        }

        private fun xor(bytes: ByteArray, count: Int): Int =
            (0 until count).fold(0) { acc, i -> acc xor (bytes[i].toInt() and 0xFF) }
    }
}
