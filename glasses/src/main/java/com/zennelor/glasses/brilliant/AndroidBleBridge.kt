/*
 * Finds glasses by scanning for the Brilliant service, opens a GATT client, and then goes through
 * a fixed bring-up before telling the attached core that the link is up. The bring-up order is:
 * connect, request an MTU, discover services, enable RX notifications by a descriptor write, then
 * call reportConnected. Outgoing packets from writeTx and writeAudio are queued, and pumpTx sends
 * them one at a time. Each write completion releases the single in-flight slot and pumps the next
 * packet. RX notifications go to core.onPacket. Call attach before connect, because every result
 * and packet is sent through the nullable core.
 */
package com.zennelor.glasses.brilliant

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.zennelor.glasses.core.BleBridge
import com.zennelor.glasses.core.BrilliantCore
import com.zennelor.glasses.core.LinkInfo
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Platform BLE adapter ([BleBridge]) wired into [BrilliantCore].
 *
 * Permissions are `BLUETOOTH_SCAN` + `BLUETOOTH_CONNECT`. Callers that need the runtime
 * grant should check [requiredPermissions] first; the bridge itself does not prompt.
 */
@SuppressLint("MissingPermission")
public class AndroidBleBridge(
    private val context: Context,
    private val onLog: (String) -> Unit = {},
) : BleBridge {

    public companion object {
        /**
         * Used both as the scan filter and to look up the service after discovery. A connected
         * device without this service is disconnected.
         */
        public val SERVICE: UUID = UUID.fromString("7a230001-5475-a6a4-654c-8431f6ad49c4")
        private val TX: UUID = UUID.fromString("7a230002-5475-a6a4-654c-8431f6ad49c4")
        private val RX: UUID = UUID.fromString("7a230003-5475-a6a4-654c-8431f6ad49c4")
        private val AUDIO_TX: UUID = UUID.fromString("7a230005-5475-a6a4-654c-8431f6ad49c4")
        /**
         * Descriptor on RX that writeDescriptor sets to enable notifications.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** MTU requested once the link is connected. */
        private const val DESIRED_MTU: Int = 517

        /** Runtime permissions the bridge needs. */
        public val requiredPermissions: List<String> = listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )

        /**
         * True when a device whose name starts with Halo or Frame is already paired (bonded)
         * with this phone. No scan is made; returns false rather than throwing if Bluetooth
         * is unavailable or the lookup fails.
         */
        public fun hasBondedDevice(context: Context?): Boolean {
            // A null context, a missing manager or a missing adapter all give false before any
            // lookup is made.
            val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
            val adapter: BluetoothAdapter = manager.adapter ?: return false
            return runCatching {
                // A failure thrown by the lookup, such as one from a missing permission, is caught
                // by runCatching and becomes false. A null bonded set is treated as empty.
                adapter.bondedDevices.orEmpty().any { d ->
                    val name = d.name ?: return@any false
                    name.startsWith("Halo", ignoreCase = true) || name.startsWith("Frame", ignoreCase = true)
                }
            }.getOrDefault(false)
        }
    }

    // Stays null until attach is called. Until then, every core?. call in this class does nothing,
    // so connection results and packets are dropped.
    private var core: BrilliantCore? = null
    fun attach(core: BrilliantCore) { this.core = core }

    /** The application context. */
    public val appContext: Context get() = context

    /** Push a platform diagnostic into the shared on-screen log. */
    public fun log(message: String) = onLog(message)

    private var gatt: BluetoothGatt? = null
    // Stays null until service discovery succeeds. pumpTx returns at once while it is null, so
    // writes stay queued until it is set.
    private var txChar: BluetoothGattCharacteristic? = null
    private var audioChar: BluetoothGattCharacteristic? = null
    // Comes from the scan result and may be null. It is passed to the core in LinkInfo.
    private var deviceName: String? = null
    /** MTU from negotiation; 23 until then or when negotiation fails. */
    private var negotiatedMtu: Int = 23
    // While this is true, connect returns without doing anything or calling back. stopScan clears
    // it.
    private val scanning = AtomicBoolean(false)

    /** One TX or audio write in flight at a time: drained serially from onCharacteristicWrite. */
    private val txQueue = ConcurrentLinkedQueue<ByteArray>()
    private val audioQueue = ConcurrentLinkedQueue<ByteArray>()
    // Set when a write is issued. It is cleared by onCharacteristicWrite, by a rejected write, or
    // by disconnect and disconnection.
    private val writeInFlight = AtomicBoolean(false)

    private var scanCallback: ScanCallback? = null

    override fun connect(nameFilter: String?) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // Both early failures report a disconnection, so the caller learns that connect did
        // nothing.
        if (adapter == null || !adapter.isEnabled) { onLog("bluetooth unavailable or disabled"); core?.onDisconnected(); return }
        val scanner = adapter.bluetoothLeScanner ?: run { onLog("no BLE scanner"); core?.onDisconnected(); return }
        // A second connect during a running scan is ignored.
        if (!scanning.compareAndSet(false, true)) return

        // Filter by the service UUID at the stack rather than by advertised name, which is
        // often absent from the scan result.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.device.name ?: result.scanRecord?.deviceName
                // With a filter, the name must match exactly and is case-sensitive. A result with
                // no name is skipped.
                if (nameFilter != null && name != nameFilter) return
                // Scanning stops before the GATT is opened, so the scan stops at the first
                // accepted result.
                stopScan()
                deviceName = name
                openGatt(result.device)
            }
            override fun onScanFailed(errorCode: Int) {
                onLog("scan failed: $errorCode"); stopScan(); core?.onDisconnected()
            }
        }
        scanner.startScan(filters, settings, scanCallback)
    }

    // The packet is queued even before the link is ready.
    override fun writeTx(packet: ByteArray) {
        txQueue.add(packet)
        pumpTx()
    }

    override fun writeAudio(packet: ByteArray) {
        val c = audioChar
        // An audio write with no audio characteristic is dropped and logged. This includes any
        // audio sent before service discovery, because audioChar is still null then.
        if (c == null) { onLog("audio write with no audio characteristic — Frame has no speaker"); return }
        audioQueue.add(packet)
        pumpTx()
    }

    // Closes the client directly and does not notify the core. The core only hears of a
    // disconnection through the STATE_DISCONNECTED callback.
    override fun disconnect() {
        stopScan()
        txQueue.clear()
        audioQueue.clear()
        writeInFlight.set(false)
        gatt?.close()
        gatt = null
        txChar = null
        audioChar = null
    }

    private fun stopScan() {
        // compareAndSet makes repeat calls harmless, so disconnect and both scan callbacks can all
        // call this.
        if (!scanning.compareAndSet(true, false)) return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val cb = scanCallback
        if (cb != null) {
            adapter?.bluetoothLeScanner?.stopScan(cb)
        }
        scanCallback = null
    }

    private fun openGatt(device: BluetoothDevice) {
        // autoConnect is false and LE transport is forced. The callback may assign gatt before
        // this assignment happens.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Issue the next queued TX, else the next queued audio packet, if the link is idle. */
    private fun pumpTx() {
        // TX packets always go before audio. For example, with TX [A] and audio [B, C], A is
        // written first and B is written when A completes. A TX packet queued during B is sent
        // before C.
        val c = txChar ?: return
        if (!writeInFlight.compareAndSet(false, true)) return
        val next = txQueue.poll()
        val ok = if (next != null) {
            writeCharacteristic(c, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            val a = audioChar
            val audio = if (a != null) audioQueue.poll() else null
            if (a == null || audio == null) { writeInFlight.set(false); return }
            writeCharacteristic(a, audio, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
        // The polled packet is not requeued, so it is lost. The slot is released so the next call
        // can try again.
        if (!ok) { onLog("tx write rejected by the stack"); writeInFlight.set(false) }
    }

    private fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Boolean {
        val g = gatt ?: return false
        // API 33 and later returns a status code. Older levels set the type and value on the
        // characteristic object and return a boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                c.writeType = writeType
                c.value = value
                g.writeCharacteristic(c)
            }
        }
    }

    private fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor) {
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // The return value is ignored. Bring-up continues only when onDescriptorWrite arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, value)
        } else {
            @Suppress("DEPRECATION")
            run { d.value = value; g.writeDescriptor(d) }
        }
    }

    private fun reportConnected() {
        // The MTU goes through Short to UShort, so 517 stays 517. Audio support is reported as
        // present whenever the audio characteristic was found.
        core?.onConnected(
            LinkInfo(
                negotiatedMtu.toShort().toUShort(),
                audioChar != null,
                deviceName,
            ),
        )
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The stack may call back before connectGatt has returned to openGatt, so
                    // the client is taken from here: writes issued during bring-up need it.
                    gatt = g
                    // If the MTU request cannot start, discovery begins at once and the MTU stays
                    // at 23.
                    if (!g.requestMtu(DESIRED_MTU)) g.discoverServices()
                }
                // Clears the same state as disconnect and also tells the core.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    txQueue.clear()
                    audioQueue.clear()
                    writeInFlight.set(false)
                    txChar = null
                    audioChar = null
                    g.close()
                    gatt = null
                    core?.onDisconnected()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // For example, a successful negotiation to 247 stores 247. Any failed status stores
            // 23, and discovery runs in both cases.
            negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE)
            // Calling disconnect here ends in STATE_DISCONNECTED, which tells the core.
            if (service == null) { onLog("connected device has no Brilliant service"); g.disconnect(); return }
            txChar = service.getCharacteristic(TX)
            audioChar = service.getCharacteristic(AUDIO_TX) // nullable on Frame (no speaker)
            val rx = service.getCharacteristic(RX)
            if (txChar == null || rx == null) { onLog("Brilliant service is missing TX or RX"); g.disconnect(); return }
            g.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(CCCD)
            // Without a CCCD on RX, the link is reported at once. Otherwise the report waits for
            // the descriptor write to complete.
            if (cccd != null) writeDescriptor(g, cccd) else reportConnected()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The link is reported whatever the write status was.
            if (d.uuid == CCCD) reportConnected()
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Callback form for older API levels. It reads the value from the characteristic, and
            // a null value becomes an empty packet.
            if (c.uuid == RX) core?.onPacket(c.value ?: ByteArray(0))
        }

        // Callback form for API 33 and later, which receives the value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid == RX) core?.onPacket(value)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // TX and audio writes share the slot, so either completion releases it.
            if (c.uuid != TX && c.uuid != AUDIO_TX) return
            writeInFlight.set(false)
            pumpTx()
        }
    }
}
