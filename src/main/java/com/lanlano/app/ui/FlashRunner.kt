/*
 * Loads bundled firmware and passes it to UsbFlasher.flash for the given device and board id. Log
 * lines and progress from the flasher are written into caller-owned Compose state by coroutines
 * launched on the given scope.
 */
package com.lanlano.app.ui

import android.content.Context
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.lanlano.app.core.BoardDef
import com.lanlano.app.usb.BundledFirmware
import com.lanlano.app.usb.FlashResult
import com.lanlano.app.usb.UsbFlasher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FlashRunner(
    private val asset: String?,
    private val context: Context,
    private val device: UsbDevice,
    private val board: BoardDef,
    private val scope: CoroutineScope,
    private val flashLog: MutableState<String>,
    private val progress: MutableFloatState
) {
    suspend fun run(): FlashResult {
        val firmware =
            if (asset != null) {
                // runCatching turns any load exception into null. A null asset name does the same,
                // so both end in the same Failed result.
                kotlin.runCatching { BundledFirmware.load(context, asset) }.getOrNull()
            } else null
        if (firmware == null) {
            return FlashResult.Failed("The firmware file is missing from the app.")
        }
        return UsbFlasher.flash(
            context = context,
            device = device,
            image = firmware,
            boardId = board.id,
            log = { line -> scope.launch { flashLog.value = flashLog.value + line + "\n" } },
            onProgress = { p -> scope.launch { progress.floatValue = p } }
        )
    }
}
