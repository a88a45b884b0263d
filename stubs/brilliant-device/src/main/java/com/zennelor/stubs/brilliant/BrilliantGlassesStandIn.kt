// Stand-in for the Frame and Halo glasses (a BLE device, not a library): one pair of glasses that
// answers the SDK's AndroidBleBridge through Robolectric's Bluetooth shadows, speaking the link
// protocol written at the top of stubs/zennelor_core/src/brilliant.rs. Own code, from that protocol.
package com.zennelor.stubs.brilliant

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/**
 * Glasses named [name] at [address]: [install] makes them advertised (a scan result carrying the
 * Brilliant service), bonded, and connectable. Each GATT connection the phone opens gets the
 * Brilliant service (TX, RX with its notification descriptor, and on a Halo the AUDIO
 * characteristic); the connection comes up, and everything the glasses send reaches the phone's
 * `BluetoothGattCallback` as RX notifications, one packet at a time, from the glasses' own thread.
 *
 * The glasses answer HELLO with [helloVersion], take a photo as a real JPEG whose size follows the
 * requested resolution ([photoSide]) and whose colours follow the shot number, stream microphone
 * audio while the microphone is on (a sine of [toneHz] for the MIC_START rate, in chunks of
 * [CHUNK_MS]), record the Lua, messages, drawn screens and speaker audio they receive, and send
 * the wearer's taps, clicks and focus steps ([tap], [click], [focus]).
 */
class BrilliantGlassesStandIn(
    val name: String = "Frame 7C",
    val address: String = "F7:A1:00:00:00:7C",
    /** Protocol version answered to the phone's HELLO (the phone speaks 1). */
    private val helloVersion: Int = 1,
) {
    /** A Halo has a speaker (the AUDIO characteristic); a Frame has none. */
    val hasSpeaker: Boolean = name.startsWith("Halo", ignoreCase = true)

    /** A message the phone sent: its [code] and [payload]. */
    class Message(val code: Int, val payload: ByteArray)

    /** One thing drawn on the panel. */
    sealed interface Drawn {
        data class Rect(val x: Int, val y: Int, val w: Int, val h: Int, val rgb: Int) : Drawn
        data class Text(val x: Int, val y: Int, val rgb: Int, val text: String) : Drawn
    }

    /** What one DISPLAY message drew, in order; no items = the panel was cleared. */
    class Screen(val items: List<Drawn>) {
        val texts: List<String> get() = items.filterIsInstance<Drawn.Text>().map { it.text }

        /** Texts whose top left lies on a rectangle of colour [rgb] drawn before them. */
        fun textsOn(rgb: Int): List<String> = items.withIndex().mapNotNull { (i, t) ->
            if (t !is Drawn.Text) return@mapNotNull null
            val under = items.take(i).filterIsInstance<Drawn.Rect>().lastOrNull { r ->
                t.x >= r.x && t.x < r.x + r.w && t.y >= r.y && t.y < r.y + r.h
            }
            t.text.takeIf { under?.rgb == rgb }
        }
    }

    val lua: MutableList<String> = CopyOnWriteArrayList()
    val messages: MutableList<Message> = CopyOnWriteArrayList()
    val screens: MutableList<Screen> = CopyOnWriteArrayList()
    private val speaker = ByteArrayOutputStream()
    private val shots = AtomicInteger(0)

    /** The rate the microphone runs at (kHz), or null while it is off. */
    @Volatile var micRateKhz: Int? = null
        private set

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "brilliant-glasses").apply { isDaemon = true } }
    @Volatile private var link: Link? = null
    private var mic: ScheduledFuture<*>? = null
    private var micSamples = 0L

    /** Advertise, bond and make the glasses connectable on [context]'s Bluetooth adapter. */
    fun install(context: Context): BrilliantGlassesStandIn {
        val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setGattConnectionInterceptor(::connected)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        val record = ScanRecord.parseFromBytes(advertisement())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -48, 0L))
        return this
    }

    /** True while a phone is connected with RX notifications on. */
    val isConnected: Boolean get() = link?.let { it.open && it.notifying } == true

    /** Photos taken so far. */
    val photosTaken: Int get() = shots.get()

    /** The last screen drawn, or null before any. */
    val shown: Screen? get() = screens.lastOrNull()

    /** Everything played on the speaker (PCM16 LE mono), in order. */
    fun speakerPcm(): ByteArray = synchronized(speaker) { speaker.toByteArray() }

    /** The wearer taps the glasses. */
    fun tap() = emit(TAP, ByteArray(0))

    /** The wearer clicks: 1 single, 2 double, 3 long. */
    fun click(kind: Int) = emit(CLICK, byteArrayOf(kind.toByte()))

    /** The wearer steps the focus to the next (or previous) item. */
    fun focus(next: Boolean) = emit(FOCUS, byteArrayOf(if (next) 1 else 2))

    /** The glasses drop the connection (switched off). */
    fun powerOff() = thread.execute { link?.gatt?.disconnect(); stopMic() }

    /** Stop the glasses' thread. */
    fun close() {
        thread.shutdownNow()
    }

    private fun emit(type: Int, body: ByteArray) = thread.execute { link?.let { send(it, type, body) } }

    /** Flags, the Brilliant service UUID (128-bit, complete list) and the complete local name. */
    private fun advertisement(): ByteArray {
        // Advertising data carries a UUID's 16 bytes little-endian.
        val uuid = ByteBuffer.allocate(16).putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array()
        val n = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid.reversedArray() + byteArrayOf((n.size + 1).toByte(), 0x09) + n
    }

    /** A phone opened a GATT connection: serve the Brilliant service on it and bring it up. */
    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        service.addCharacteristic(BluetoothGattCharacteristic(TX, write, BluetoothGattCharacteristic.PERMISSION_WRITE))
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        if (hasSpeaker) {
            val audio = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            service.addCharacteristic(BluetoothGattCharacteristic(AUDIO, audio, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val l = Link(gatt, shadow.gattCallback, rx)
        // The shadows call the installed callback for every GATT operation: the link sees the
        // phone's writes there and passes each call on to the phone's own callback.
        shadow.setGattCallback(l)
        thread.execute {
            link = l
            gatt.connect()
        }
    }

    /** One GATT connection: the phone's callback, the RX characteristic, the MTU and RX packets being joined. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val rx: BluetoothGattCharacteristic) :
        BluetoothGattCallback() {
        @Volatile var mtu = 23
        @Volatile var notifying = false
        val incoming = HashMap<Int, ByteArrayOutputStream>()

        val open: Boolean get() = link === this && !shadowOf(gatt).isClosed

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD) notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(g, d, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value?.copyOf() ?: ByteArray(0)
            when (c.uuid) {
                TX -> thread.execute { receive(this, bytes) }
                AUDIO -> synchronized(speaker) { speaker.write(bytes) }
            }
            app.onCharacteristicWrite(g, c, status)
        }
    }

    /** One TX packet: joined with the earlier ones of its type until a packet without the MORE flag. */
    private fun receive(l: Link, p: ByteArray) {
        if (p.isEmpty() || !l.open) return
        val head = p[0].toInt() and 0xFF
        val type = head and MORE.inv()
        l.incoming.getOrPut(type) { ByteArrayOutputStream() }.write(p, 1, p.size - 1)
        if (head and MORE != 0) return
        val body = l.incoming.remove(type)!!.toByteArray()
        when (type) {
            HELLO -> send(l, HELLO, byteArrayOf(helloVersion.toByte()))
            LUA -> lua += String(body, Charsets.UTF_8)
            MESSAGE -> if (body.isNotEmpty()) messages += Message(body[0].toInt() and 0xFF, body.copyOfRange(1, body.size))
            PHOTO -> send(l, PHOTO_DATA, jpeg(body.firstOrNull()?.toInt() ?: 2, shots.incrementAndGet()))
            MIC_START -> startMic(l, body.firstOrNull()?.toInt()?.takeIf { it > 0 } ?: 16)
            MIC_STOP -> stopMic()
            DISPLAY -> screens += Screen(draw(body))
        }
    }

    /** Send one message to the phone as RX notifications of at most MTU-3 bytes each. */
    private fun send(l: Link, type: Int, body: ByteArray) {
        if (!l.open || !l.notifying) return
        val room = l.mtu - 4
        val pieces = if (body.isEmpty()) listOf(body) else body.toList().chunked(room).map { it.toByteArray() }
        for ((i, piece) in pieces.withIndex()) {
            val head = type or if (i + 1 < pieces.size) MORE else 0
            l.app.onCharacteristicChanged(l.gatt, l.rx, byteArrayOf(head.toByte()) + piece)
        }
    }

    private fun startMic(l: Link, khz: Int) {
        mic?.cancel(false)
        micRateKhz = khz
        micSamples = 0
        mic = thread.scheduleAtFixedRate({
            if (!l.open) stopMic() else send(l, MIC, tone(khz))
        }, 0, CHUNK_MS, TimeUnit.MILLISECONDS)
    }

    private fun stopMic() {
        mic?.cancel(false)
        mic = null
        micRateKhz = null
    }

    /** The next [CHUNK_MS] of a sine at [toneHz] for [khz], PCM16 LE mono, continuing the phase. */
    private fun tone(khz: Int): ByteArray {
        val rate = khz * 1000
        val n = (rate * CHUNK_MS / 1000).toInt()
        val out = ByteBuffer.allocate(n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        repeat(n) {
            val s = sin(2 * PI * toneHz(khz) * (micSamples + it) / rate)
            out.putShort((s * AMPLITUDE).roundToInt().toShort())
        }
        micSamples += n
        return out.array()
    }

    /** A square picture of [photoSide] pixels: red across, green down, blue from the shot number. */
    private fun jpeg(resolution: Int, shot: Int): ByteArray {
        val side = photoSide(resolution)
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val blue = (shot * 48) % 256
        for (y in 0 until side) {
            for (x in 0 until side) image.setRGB(x, y, (x * 255 / side shl 16) or (y * 255 / side shl 8) or blue)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** DISPLAY commands: RECT x, y, w, h (u16), rgb (u32); TEXT x, y (u16), rgb (u32), len (u16), UTF-8. */
    private fun draw(body: ByteArray): List<Drawn> {
        val b = ByteBuffer.wrap(body)
        val items = ArrayList<Drawn>()
        while (b.hasRemaining()) {
            when (b.get().toInt()) {
                0x01 -> items += Drawn.Rect(b.u16(), b.u16(), b.u16(), b.u16(), b.int)
                0x02 -> {
                    val (x, y, rgb) = Triple(b.u16(), b.u16(), b.int)
                    val text = ByteArray(b.u16()).also { b.get(it) }
                    items += Drawn.Text(x, y, rgb, String(text, Charsets.UTF_8))
                }
                else -> break
            }
        }
        return items
    }

    private fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF

    companion object {
        val SERVICE: UUID = UUID.fromString("7a230001-5475-a6a4-654c-8431f6ad49c4")
        val TX: UUID = UUID.fromString("7a230002-5475-a6a4-654c-8431f6ad49c4")
        val RX: UUID = UUID.fromString("7a230003-5475-a6a4-654c-8431f6ad49c4")
        val AUDIO: UUID = UUID.fromString("7a230005-5475-a6a4-654c-8431f6ad49c4")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val MORE = 0x80
        const val HELLO = 0x01
        const val LUA = 0x02
        const val MESSAGE = 0x03
        const val PHOTO = 0x04
        const val MIC_START = 0x05
        const val MIC_STOP = 0x06
        const val DISPLAY = 0x07
        const val PHOTO_DATA = 0x10
        const val MIC = 0x11
        const val TAP = 0x13
        const val CLICK = 0x14
        const val FOCUS = 0x16

        /** Length of one microphone chunk. */
        const val CHUNK_MS = 40L
        private const val AMPLITUDE = 8000.0

        /** The microphone's tone: 25 Hz per kHz of sample rate (400 Hz at 16 kHz). */
        fun toneHz(rateKhz: Int): Int = rateKhz * 25

        /** Photo side in pixels for a PHOTO resolution byte: 1 LOW, 2 MEDIUM, 3 HIGH. */
        fun photoSide(resolution: Int): Int = when (resolution) {
            1 -> 256
            3 -> 720
            else -> 512
        }
    }
}
