/*
 * Stand-in for an ESP8266 board (D1 mini, NodeMCU) on the end of a USB cable, for runs and tests.
 * plugIn makes it a UsbDevice in Robolectric's ShadowUsbManager and puts it behind that device in
 * the usb-serial stand-in (UsbSerialProber.plugged). RTS holds it in reset; when RTS drops it
 * starts its ROM loader if DTR is held then, else it boots. The loader answers the SLIP commands
 * sync, begin, data (checked against its checksum) and end, and keeps the image in flash. A boot
 * prints the banner line that the flash holds and "Hotspot: <ssid>", as the Lanlano firmware does.
 * UsbPermissionDialog stands for the system's permission dialog with the user tapping OK.
 */
package com.lanlano.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.PluggedBoard
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class Esp8266Board(val ssid: String = "Lanlano-3F2A", @Volatile var flash: ByteArray = ByteArray(0)) : PluggedBoard {
    override val out = LinkedBlockingQueue<Byte>()
    private var reset = false
    private var loader = false
    private val frame = ByteArrayOutputStream()
    private var escaped = false
    private var blockSize = 0

    /** Plugs this board in behind a USB serial bridge (a CH340 by default). */
    fun plugIn(name: String = "/dev/bus/usb/001/002", vid: Int = 0x1A86, pid: Int = 0x7523, permitted: Boolean = false): UsbDevice =
        plugInDevice(name, vid, pid, permitted).also { UsbSerialProber.plugged[name] = this }

    /** The board's reset button: a plain boot. */
    @Synchronized
    fun pressReset() { loader = false; boot() }

    @Synchronized
    override fun lines(dtr: Boolean, rts: Boolean) {
        if (rts) reset = true
        else if (reset) { reset = false; loader = dtr; if (!loader) boot() }
    }

    @Synchronized
    override fun received(data: ByteArray) {
        if (!loader) return
        for (b in data) {
            val v = b.toInt() and 0xFF
            when {
                escaped -> { frame.write(if (v == 0xDC) 0xC0 else 0xDB); escaped = false }
                v == 0xDB -> escaped = true
                v == 0xC0 -> { if (frame.size() > 0) command(frame.toByteArray()); frame.reset() }
                else -> frame.write(v)
            }
        }
    }

    private fun boot() {
        val banner = Regex("Lanlano firmware [^\n]*").find(String(flash, Charsets.ISO_8859_1)) ?: return
        "${banner.value}\nHotspot: $ssid\n".toByteArray(Charsets.ISO_8859_1).forEach { out.put(it) }
    }

    // Request: direction 0, opcode, size(2), checksum(4), data. Reply: direction 1, opcode, size 2,
    // value(4), then status and error (0x07: data checksum mismatch).
    private fun command(p: ByteArray) {
        val op = p[1].toInt() and 0xFF
        var error = 0
        when (op) {
            // begin: erase size, block count, block size, offset; the image is kept from offset 0.
            0x02 -> { blockSize = le32(p, 16); flash = ByteArray(le32(p, 12) * blockSize) { -1 } }
            // data: length, sequence number, 8 zero bytes, the block.
            0x03 -> {
                val block = p.copyOfRange(24, 24 + le32(p, 8))
                val sum = block.fold(0xEF) { c, b -> c xor (b.toInt() and 0xFF) }
                if (sum != le32(p, 4)) error = 0x07 else block.copyInto(flash, le32(p, 12) * blockSize)
            }
        }
        // No byte of a reply is 0xC0 or 0xDB, so none needs escaping.
        val reply = byteArrayOf(1, op.toByte(), 2, 0, 0, 0, 0, 0, (if (error == 0) 0 else 1).toByte(), error.toByte())
        (byteArrayOf(0xC0.toByte()) + reply + 0xC0.toByte()).forEach { out.put(it) }
    }

    private fun le32(p: ByteArray, at: Int) = (0 until 4).sumOf { (p[at + it].toInt() and 0xFF) shl (8 * it) }
}

/** Plugs in a USB device with nothing behind it for the usb-serial stand-in. */
fun plugInDevice(name: String, vid: Int, pid: Int, permitted: Boolean): UsbDevice {
    UsbSerialProber.plugged.remove(name)
    // Robolectric gives framework classes a no-argument constructor.
    val device = ReflectionHelpers.newInstance(UsbDevice::class.java)
    ReflectionHelpers.setField(device, "mName", name)
    ReflectionHelpers.setField(device, "mVendorId", vid)
    ReflectionHelpers.setField(device, "mProductId", pid)
    val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
    shadowOf(manager).addOrUpdateUsbDevice(device, permitted)
    return device
}

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        pi.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true),
        )
    }
}
