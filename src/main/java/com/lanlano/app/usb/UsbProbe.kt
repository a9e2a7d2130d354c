/*
 * Finds USB devices attached in host mode, labels known serial bridge chips by vendor and product
 * ID, requests USB access, and streams a serial port's output as text. Callers normally scan
 * first, request permission for a device lacking it, then collect monitor. The permission
 * broadcast and its receiver are paired only through the shared action string. monitor runs its
 * blocking reads on the IO dispatcher.
 */
package com.lanlano.app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.text.Charsets

/** Lists devices plugged in over USB OTG, names known serial bridges and oversees USB permission. */
object UsbProbe {

    /**
     * The receiver's filter and the broadcast sent back by the system both use this action, so
     * they must stay identical.
     */
    const val ACTION_PERMISSION = "com.lanlano.app.USB_PERMISSION"

    /** True when the phone exposes USB host (OTG) mode. */
    fun hostSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /** Lists attached USB devices with their bridge name and permission state. */
    fun scan(context: Context): List<UsbFound> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return manager.deviceList.values.map { device ->
            UsbFound(
                device = device,
                bridge = bridgeName(device.vendorId, device.productId),
                hasPermission = manager.hasPermission(device),
            )
        }
    }

    /** Asks the user for permission to open [device]; [onResult] gets the grant. */
    fun requestPermission(
        context: Context,
        device: UsbDevice,
        onResult: (granted: Boolean) -> Unit,
    ) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Unregistering first makes the receiver fire once; runCatching absorbs the
                // exception thrown if it is already unregistered.
                runCatching { context.unregisterReceiver(this) }
                // The grant is read from UsbManager again, not from the intent extras.
                onResult(manager.hasPermission(device))
            }
        }
        val filter = IntentFilter(ACTION_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required; not exported means only broadcasts from this
            // app reach it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        // From API 31 a PendingIntent must state its mutability; mutable lets the system add its
        // extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else 0
        val intent = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_PERMISSION).setPackage(context.packageName),
            flags,
        )
        // The result arrives later through the receiver above, not as a return value.
        manager.requestPermission(device, intent)
    }

    /**
     * Cold flow that opens [device] at [baud] and streams its bytes until the
     * collector stops. Closes the port on completion or cancellation.
     */
    fun monitor(context: Context, device: UsbDevice, baud: Int): Flow<String> = flow {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: error("No serial driver for this USB device.")
        // Opening fails without permission, so requestPermission must have been granted first.
        val conn = manager.openDevice(device)
            ?: error("Android refused to open the device. Was permission granted?")
        // Only the driver's first port is used on multi-port chips.
        val port = driver.ports.first()
        try {
            port.open(conn)
            port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // The driver class name minus its suffix is shown, so a class named FooSerialDriver
            // appears as Foo.
            emit("[opened ${driver.javaClass.simpleName.removeSuffix("SerialDriver")} at $baud baud]\n")
            val buf = ByteArray(1024)
            while (currentCoroutineContext().isActive) {
                // The 200 ms timeout bounds how long a cancelled collector waits before the loop
                // checks isActive again.
                val n = port.read(buf, 200)
                // ISO-8859-1 maps each byte to exactly one character, so no bytes are lost or
                // merged across read boundaries.
                if (n > 0) emit(String(buf, 0, n, Charsets.ISO_8859_1))
            }
        } finally {
            // Close errors are swallowed so they cannot hide an exception thrown by the loop.
            runCatching { port.close() }
        }
    }.flowOn(Dispatchers.IO)

    /** Friendly chip name for a known VID/PID, or null if unrecognised. */
    private fun bridgeName(vid: Int, pid: Int): String? = when {
        // 0x1A86 appears twice; 0x55D3 matches no PID here and falls through to the CH343 case
        // below.
        vid == 0x1A86 && (pid == 0x7523 || pid == 0x5523 || pid == 0x55D4) -> "CH340 / CH341 serial bridge"
        vid == 0x10C4 && (pid == 0xEA60 || pid == 0xEA70) -> "CP210x serial bridge"
        vid == 0x0403 && (pid == 0x6001 || pid == 0x6015) -> "FTDI serial bridge"
        vid == 0x067B && pid == 0x2303 -> "PL2303 serial bridge"
        vid == 0x1A86 && pid == 0x55D3 -> "CH343 serial bridge"
        else -> null
    }
}
