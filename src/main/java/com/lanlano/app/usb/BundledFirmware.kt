package com.lanlano.app.usb

import android.content.Context

/**
 * Firmware images shipped inside the APK for USB flashing, so the USB flow
 * needs no download.
 */
object BundledFirmware {
    /** Version of the bundled images. */
    const val VERSION = "1.1.0"

    /** Reads the whole firmware image stored under [asset] in the app's assets. */
    fun load(context: Context, asset: String): ByteArray =
        context.assets.open(asset).use { it.readBytes() }
}
