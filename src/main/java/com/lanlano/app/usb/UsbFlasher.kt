/*
 * Opens the device's first serial port at 115200 baud with 8 data bits, 1 stop bit and no parity.
 * It wraps the port in UsbSerialIo for Esp8266Flasher, then runs connect, writeFlash and bootLog
 * in that order. The outcome is decided from the boot log text alone.
 */
package com.lanlano.app.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.lanlano.app.core.Esp8266Flasher
import com.lanlano.app.core.FlashException
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException

/** One USB → serial flash attempt, end to end. Flashing and USB errors come
 *  back as [FlashResult.Failed] with the reason; the port is always closed. */
object UsbFlasher {

    fun flash(
        context: Context,
        device: UsbDevice,
        image: ByteArray,
        boardId: String,
        log: (String) -> Unit,
        onProgress: (Float) -> Unit,
    ): FlashResult {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A missing driver or a refused open returns Failed before the try is entered, so no port
        // is touched and the finally block does not run.
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: return FlashResult.Failed("No serial driver for this USB device.")
        val connection = manager.openDevice(device)
            ?: return FlashResult.Failed("Android refused to open the device. Allow USB access first.")
        // Only the driver's first port is used.
        val port = driver.ports.first()
        return try {
            port.open(connection)
            port.setParameters(115_200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            val flasher = Esp8266Flasher(UsbSerialIo(port), log)
            flasher.connect()
            flasher.writeFlash(image, onProgress)
            log("Restarting the board and waiting for the new firmware")
            val bootLog = flasher.bootLog(8000L)
            val version = Esp8266Flasher.bannerVersion(bootLog)
            // Verified needs both a banner version and the exact text "board <boardId>". For
            // example, boardId "d1" needs "board d1" in the log. Otherwise the whole log comes
            // back as Unconfirmed.
            if (version != null && bootLog.contains("board $boardId")) {
                FlashResult.Verified(version, Esp8266Flasher.hotspotName(bootLog))
            } else {
                FlashResult.Unconfirmed(bootLog)
            }
        } catch (e: FlashException) {
            FlashResult.Failed(e.message ?: "Flashing failed")
        } catch (e: IOException) {
            FlashResult.Failed("USB error: ${e.message}")
        } finally {
            // runCatching stops a failure on close from replacing the result or the exception
            // already being thrown.
            runCatching { port.close() }
        }
    }
}
