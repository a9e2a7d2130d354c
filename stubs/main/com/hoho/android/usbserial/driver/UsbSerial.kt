/*
 * Stand-in for usb-serial-for-android (not served): placeholder shapes only, to be completed.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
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

interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}

class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = null

    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }
}
