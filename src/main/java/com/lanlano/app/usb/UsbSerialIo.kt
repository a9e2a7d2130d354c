/*
 * Adapts a usb-serial-for-android port to the shared SerialIo interface and reports read failures
 * as FlashException.
 */
package com.lanlano.app.usb

import com.lanlano.app.core.FlashException
import com.lanlano.app.core.SerialIo
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/** [SerialIo] over a usb-serial-for-android port, driven by the shared flasher. */
internal class UsbSerialIo(private val port: UsbSerialPort) : SerialIo {

    override fun write(data: ByteArray) {
        port.write(data, 2_000)
    }

    override fun read(buf: ByteArray, timeoutMs: Int): Int = try {
        // Timeouts of zero or less become 1 ms, so every read keeps a bounded wait.
        port.read(buf, timeoutMs.coerceAtLeast(1))
    } catch (e: IOException) {
        throw FlashException("USB connection lost: ${e.message}")
    }

    override fun setDtr(on: Boolean) = port.setDTR(on)

    override fun setRts(on: Boolean) = port.setRTS(on)
}
