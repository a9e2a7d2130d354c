/*
 * Jobs 4 to 7 on the Board tab: the drawn board and its sides, a tapped pin's panel, its mode and
 * start level, trying it live on the simulator, and the timed pulse.
 */
package com.lanlano.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Face
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each test opens a project through AppTest. The pin taps compute screen positions from the same
 * board geometry the explorer uses.
 */
class BoardTest : AppTest() {
    /**
     * This must be the board openProject uses by default, or the tap positions would miss.
     */
    private val board = D1Mini.def

    /** Taps a pin where the explorer draws it: the box between the side toggle and the zoom %. */
    private fun tapPin(label: String, face: Face = Face.FRONT) {
        // The drawing area begins at the bottom edge of the clickable "Bottom side" toggle.
        val top = rule.onNode(hasText("Bottom side") and hasClickAction()).fetchSemanticsNode().boundsInRoot.bottom
        val pct = rule.onNodeWithText("%", substring = true).fetchSemanticsNode().boundsInRoot
        val w = rule.onRoot().fetchSemanticsNode().boundsInRoot.width
        // The height runs from that edge to 10 dp below the zoom label, and density turns the 10
        // dp into pixels.
        val h = pct.bottom + 10 * rule.density.density - top
        // s is pixels per millimetre: the board fits 86 % of the width or 92 % of the height,
        // whichever is smaller. With w = 1000, widthMm = 25, h = 800 and heightMm = 34, the result
        // is min(34.4, 21.6) = 21.6.
        val s = min(w * 0.86f / board.widthMm, h * 0.92f / board.heightMm)
        val pin = board.pin(label)!!
        // The pin's offset from the board centre is scaled by s and added to the area's centre.
        // xOn gives the x for the chosen face, so back-side taps land on the mirrored position.
        val at = Offset(w / 2 + (board.xOn(face, pin.xMm) - board.widthMm / 2) * s, top + h / 2 + (pin.yMm - board.heightMm / 2) * s)
        rule.onRoot().performTouchInput { click(at) }
        // A single tap counts once the double-tap timeout has passed.
        rule.mainClock.advanceTimeBy(500)
    }

    /**
     * The slider is set through its SetProgress action. onNode fails if more than one node offers
     * that action.
     */
    private fun slideTo(value: Float) =
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * Switches to the bottom side, configures D1 as an output starting HIGH, then makes a pulse
     * program from it and checks the steps it produced.
     */
    @Test
    fun tappedPinGetsItsModeStartLevelAndPulse() {
        openProject()
        rule.onNodeWithText("WEMOS D1 MINI · ESP8266 / ESP-12F").assertExists()
        rule.onNodeWithText("Bottom side").performClick()
        rule.onNodeWithText("Bottom side (mirrored)").assertExists()
        // D1 is tapped on the back face because the view was switched to the bottom side just
        // before.
        tapPin("D1", Face.BACK)
        rule.onNodeWithText("GPIO5").assertExists()
        rule.onNodeWithText("I2C SCL").assertExists()
        rule.onNodeWithText("Not available on D1: pull-down.").assertExists()

        rule.onNodeWithText("Digital output").performScrollTo().performClick()
        rule.onNodeWithText("HIGH").performScrollTo().performClick()
        // D1 is GPIO5, so the pin config is stored under 5.
        assertEquals(listOf(PinConfig(5, PinMode.OUTPUT, initialHigh = true)), project.pins)
        rule.onNodeWithText("D1 (GPIO5): digital output, starts HIGH").assertExists()

        rule.onNodeWithText("Add program").performScrollTo().performClick()
        rule.onNodeWithText("Added \"Pulse D1 3 s\". Find it on the Programs tab.").assertExists()
        val pulse = project.programs.single()
        assertEquals("Pulse D1 3 s" to 1, pulse.name to pulse.id)
        // The WAIT step uses no pin, so its gpio is -1, and its 3 s are held in ms, as checked
        // next.
        assertEquals(listOf(Op.SET_HIGH to 5, Op.WAIT to -1, Op.SET_LOW to 5), pulse.steps.map { it.op to it.gpio })
        assertEquals(3000L, pulse.steps[1].ms)
        rule.onNodeWithText("Used by program \"Pulse D1 3 s\".").assertExists()
    }

    /**
     * Needs a mock device holding the project's pins. settle and waitForText let the simulator's
     * polls run before each check.
     */
    @Test
    fun pinsAreTriedLiveOnTheSimulator() {
        openProject { it.copy(pins = listOf(PinConfig(5, PinMode.OUTPUT), PinConfig(4, PinMode.PWM))) }
        // connectMock and sync run on the UI thread, before any pin is tapped.
        rule.runOnUiThread { vm.device.connectMock(board); vm.device.sync(project, board) }
        settle()
        tapPin("D1")
        waitForText("Now: LOW")
        // Several nodes read "HIGH", so the last one on screen is the one tapped.
        rule.onAllNodesWithText("HIGH").onLast().performScrollTo().performClick()
        waitForText("Now: HIGH")
        assertEquals(1, vm.device.live.value!!.pins[5]!!.value)
        rule.onNodeWithText("Toggle").performScrollTo().performClick()
        waitForText("Now: LOW")

        tapPin("D2")
        // D2 is set up as PWM on GPIO4, so the slider value appears as pins[4] once it settles.
        slideTo(512f)
        settle()
        assertEquals(512, vm.device.live.value!!.pins[4]!!.value)

        // A0 shows the simulated analog reading from 0 to 1023, and the slider changes it.
        tapPin("A0")
        waitForText("0 of 1023  (simulated)")
        slideTo(700f)
        waitForText("700 of 1023  (simulated)")
    }

    /**
     * A reserved pin's panel shows only its description, with no MODE or TRY IT sections.
     */
    @Test
    fun aPinThatCantBeConfiguredShowsOnlyItsHelp() {
        openProject()
        tapPin("TX")
        rule.onNodeWithText("Serial transmit. Shared with the USB port.").assertExists()
        rule.onNodeWithText("Reserved by Lanlano", substring = true).assertExists()
        rule.onNodeWithText("MODE").assertDoesNotExist()
        rule.onNodeWithText("TRY IT").assertDoesNotExist()
    }
}
