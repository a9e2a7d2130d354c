/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which is not served here. It
 * holds only the members the app calls, written from the app's calls. There is no USB hardware:
 * a board stand-in is "plugged into" a UsbDevice by putting it in UsbSerialProber.plugged under
 * the device's deviceName, and the port of that device carries bytes both ways, with read's
 * timeout, and the DTR and RTS lines, between the app and that board. A device with no board
 * plugged in has no driver.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The far end of the cable, as the port sees it. */
interface PluggedBoard {
    /** What the board prints, waiting to be read by the port. */
    val out: BlockingQueue<Byte>
    /** The app wrote [data]. */
    fun received(data: ByteArray)
    /** The app set the DTR and RTS lines; both levels after the change. */
    fun lines(dtr: Boolean, rts: Boolean)
}

class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        plugged[device.deviceName]?.let { Ch34xSerialDriver(it) }

    companion object {
        /** Boards plugged in, by their UsbDevice's deviceName. */
        val plugged = ConcurrentHashMap<String, PluggedBoard>()

        fun getDefaultProber() = UsbSerialProber()
    }
}

interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    /** Waits up to [timeout] ms for the first byte; returns how many were read, 0 on timeout. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

// One driver for every plugged board; its name shows in the monitor's "[opened Ch34x ...]".
class Ch34xSerialDriver(board: PluggedBoard) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port(board))

    private class Port(private val board: PluggedBoard) : UsbSerialPort {
        private var dtr = false
        private var rts = false

        override fun open(connection: UsbDeviceConnection) {}
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {}

        override fun read(dest: ByteArray, timeout: Int): Int {
            dest[0] = board.out.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            var n = 1
            while (n < dest.size) { dest[n] = board.out.poll() ?: break; n++ }
            return n
        }

        override fun write(src: ByteArray, timeout: Int) = board.received(src)

        override fun setDTR(value: Boolean) { dtr = value; board.lines(dtr, rts) }
        override fun setRTS(value: Boolean) { rts = value; board.lines(dtr, rts) }
        override fun close() {}
    }
}
