/*
 * Holds a detected USB device with its serial bridge and permission state. idText prints the
 * vendor and product IDs as four-digit uppercase hex, e.g. 1234:00AB.
 */
package com.lanlano.app.usb

import android.hardware.usb.UsbDevice

/** A plugged-in USB device; [bridge] is the recognized serial bridge, if any. */
data class UsbFound(
    val device: UsbDevice,
    val bridge: String?,
    val hasPermission: Boolean,
) {
    val idText: String
        get() = "%04X:%04X".format(device.vendorId, device.productId)
}
