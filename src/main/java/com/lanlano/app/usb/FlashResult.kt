/*
 * Flash outcomes: Verified holds the booted version and any hotspot name, Unconfirmed holds the
 * raw boot log, and Failed holds a reason.
 */
package com.lanlano.app.usb

sealed interface FlashResult {
    data class Verified(val version: String, val hotspot: String?) : FlashResult
    /** Flashed, but the boot log did not confirm the new firmware for this board. */
    data class Unconfirmed(val bootLog: String) : FlashResult
    data class Failed(val reason: String) : FlashResult
}
