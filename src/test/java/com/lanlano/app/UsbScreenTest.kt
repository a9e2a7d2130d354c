/*
 * Jobs 15 and 16: the USB screen from the project's top bar, with the ESP8266 board stand-in
 * plugged in: permission, installing the bundled firmware, a device with no board behind it, an
 * ESP32 board sent to a computer, and the serial monitor.
 */
package com.lanlano.app

import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Esp32DevKit
import com.lanlano.app.core.NodeMcu
import com.lanlano.stubs.Esp8266Board
import com.lanlano.stubs.UsbPermissionDialog
import com.lanlano.stubs.plugInDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The permission dialog class is replaced by a shadow for every test here.
 */
@Config(shadows = [UsbPermissionDialog::class])
class UsbScreenTest : AppTest() {

    private fun openUsb(board: BoardDef = D1Mini.def) {
        // The USB screen checks for the USB host feature, so it is turned on before the project
        // opens.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        openProject("Usb", board)
        // The USB screen opens from the "USB" button in the project's top bar.
        rule.onNodeWithContentDescription("USB").performClick()
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Reads the firmware file from the app's assets, to compare it byte for byte with what is
     * written to the board.
     */
    private fun bundled(asset: String) = rule.activity.assets.open(asset).readBytes()

    @Test
    fun installsTheBundledFirmwareOnAD1Mini() {
        val board = Esp8266Board()
        // Plugged in without permission, so the test has to ask for it first.
        board.plugIn()
        openUsb()
        rule.onNodeWithText("CH340 / CH341 serial bridge").assertExists()
        rule.onNodeWithText("1A86:7523").assertExists()
        tap("Ask permission")
        waitForText("Permission granted")
        tap("Install 1.1.0")
        // The root view inside the activity's content frame. Its keepScreenOn is on while
        // installing and off once the install ends.
        val view = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        settle(100)
        assertTrue(view.keepScreenOn)
        // Flashing takes longer than the default wait, so the timeout is raised to 15 s.
        waitForText("Lanlano firmware 1.1.0 is running. Its hotspot: Lanlano-3F2A", ms = 15000)
        rule.onNodeWithText("100 %").assertExists()
        rule.onNodeWithText("Bootloader answered", substring = true).assertExists()
        assertFalse(view.keepScreenOn)
        // The board's flash has to hold exactly the bundled firmware for this board.
        assertArrayEquals(bundled(D1Mini.def.firmwareAsset!!), board.flash)
    }

    @Test
    fun aDeviceWithNoBoardBehindItFails() {
        // The device has permission but an ID no driver matches, so it shows as unknown and the
        // install fails.
        plugInDevice("/dev/bus/usb/001/003", 0x1234, 0x5678, permitted = true)
        openUsb(NodeMcu.def)
        rule.onNodeWithText("Unknown USB device").assertExists()
        tap("Install 1.1.0")
        waitForText("Install failed: No serial driver for this USB device.")
    }

    @Test
    fun anEsp32IsToldToUseAComputer() {
        // With an ESP32 project the board's name is shown but no install is offered.
        plugInDevice("/dev/bus/usb/001/004", 0x10C4, 0xEA60, permitted = true)
        openUsb(Esp32DevKit.def)
        rule.onNodeWithText("DOIT ESP32 DEVKIT V1", substring = true).assertExists()
        rule.onNodeWithText("Install 1.1.0").assertDoesNotExist()
    }

    @Test
    fun theMonitorShowsWhatTheBoardPrints() {
        // The board starts with the firmware already flashed, so a reset makes it print its
        // startup lines.
        val board = Esp8266Board(flash = bundled(D1Mini.def.firmwareAsset!!))
        board.plugIn(permitted = true)
        openUsb()
        tap("Open monitor")
        waitForText("[opened Ch34x at 115200 baud]")
        board.pressReset()
        // The two startup lines arrive as one text with a newline between them.
        waitForText("Lanlano firmware 1.1.0, board d1_mini\nHotspot: Lanlano-3F2A")
        tap("Close monitor")
        waitForText("Monitor is closed.")
    }
}
