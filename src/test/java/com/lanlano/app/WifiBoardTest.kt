/*
 * Jobs 12 and 13 against the stand-in for the board's firmware (com.lanlano.stubs.WifiBoard) on
 * 127.0.0.1: connect, run a program, drive a pin, the board's refusals as the notice, another
 * board's firmware refused, and the connection lost when the board goes away.
 */
package com.lanlano.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanlano.stubs.WifiBoard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * UI tests that drive the app against a WifiBoard HTTP server on the loopback address. Each test
 * opens a project, connects through the Device tab and waits for the texts the app shows, while
 * reading or setting the board's DeviceCore directly to check or prepare what the app sees.
 */
class WifiBoardTest : AppTest() {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own board, listening on a
     * free port because no port is passed.
     */
    private val board = WifiBoard("d1_mini")

    @After
    fun stopBoard() = board.stop()

    /**
     * Replaces the Host and Port fields and clicks Connect, scrolling each node into view before
     * acting on it.
     */
    private fun connectTo(port: Int) {
        tab("Device")
        rule.onNodeWithText("Host").performScrollTo().performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performScrollTo().performTextReplacement("$port")
        rule.onNodeWithText("Connect").performScrollTo().performClick()
    }

    @Test
    fun connectsRunsAndDrivesPins() {
        openProject("Lamp") { blinkProject(it) }
        connectTo(board.port)
        waitForText("Firmware ${WifiBoard.FIRMWARE} · board d1_mini")
        rule.onNodeWithText("ESP connected").assertExists()
        runBlinkAndSeeD1Change()
        rule.onNodeWithText("Stop").performClick()
        // Waits until the core reports no running programs, so no program is left changing pins
        // during the steps below.
        settleUntil { board.core.state(0).running.isEmpty() }

        // Setting GPIO5 low first means the next wait can only pass once the app's setOutput
        // reaches the board.
        board.core.setPin(5, 0)
        rule.runOnUiThread { vm.device.setOutput(5, true) }
        settleUntil { board.core.state(0).pins[5]?.value == 1 }
        rule.runOnUiThread { vm.device.setPwm(5, 512) }
        // GPIO5 is in output mode, so the core refuses pwm; WifiBoard returns that as a 400 error,
        // which the app shows as the notice.
        waitForText("The ESP rejected the request: GPIO5 is not configured as pwm")
    }

    @Test
    fun changesTheBoardsNetwork() {
        openProject("Lamp")
        connectTo(board.port)
        waitForText("ESP connected")
        rule.onNodeWithText("New network name").performScrollTo().performTextInput("Lamp-AP")
        rule.onNodeWithText("New password").performScrollTo().performTextInput("12345")
        rule.onNodeWithText("Change network").performScrollTo().performClick()
        // "12345" is 5 characters, below the 8-character minimum.
        waitForText("The ESP rejected the request: password must be 8 to 63 characters")
        rule.onNodeWithText("New password").performScrollTo().performTextReplacement("12345678")
        rule.onNodeWithText("Change network").performScrollTo().performClick()
        waitForText("The board took the network \"Lamp-AP\".")
        assertEquals("Lamp-AP", board.core.ssid)
    }

    @Test
    fun refusesAnotherBoardAndLosesAStoppedOne() {
        // This board is not stopped by stopBoard, so the test stops it itself below.
        val other = WifiBoard("nodemcu")
        openProject("Lamp")
        connectTo(other.port)
        waitForText("This device runs Lanlano for a different board (\"nodemcu\")")
        other.stop()
        connectTo(board.port)
        waitForText("ESP connected")
        board.stop()
        waitForText("Connection lost. Cannot reach 127.0.0.1:${board.port}", ms = 10_000)
    }
}
