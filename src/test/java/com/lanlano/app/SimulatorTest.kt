/*
 * Jobs 11 and 14 through DeviceManager.connectMock as the app joins it: the config pushed by an
 * action, a program run on the simulator's clock, a broken project refused, a device refusal.
 */
package com.lanlano.app

import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SimulatorTest : AppTest() {
    private val board = D1Mini.def

    @Test
    fun anActionPushesTheConfigAndTheProgramRunsToItsEnd() {
        openProject {
            it.copy(pins = listOf(PinConfig(5, PinMode.OUTPUT)), programs = listOf(Program(1, "Blink", listOf(
                Step("a", Op.REPEAT, count = 3), Step("b", Op.TOGGLE, gpio = 5), Step("c", Op.WAIT, ms = 300), Step("d", Op.END),
            ))))
        }
        // The connection is made before the action, so the action has a connected simulator to
        // send the config to.
        rule.runOnUiThread { vm.device.connectMock(board) }
        settle()
        // The action sends the project's config first and then runs program 1.
        rule.runOnUiThread { vm.device.act(project, board) { it.run(1) } }
        // Samples every 50 ms for up to 5 s, collecting GPIO5 levels. It stops once program 1 has
        // been seen running and is then gone. Because wasRunning is updated after the check, that
        // takes two separate samples.
        val values = mutableListOf<Int>()
        var wasRunning = false
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            settle(50)
            val live = vm.device.live.value ?: continue
            live.pins[5]?.let { values += it.value }
            if (wasRunning && 1 !in live.running) break
            wasRunning = wasRunning || 1 in live.running
        }
        assertTrue("ran: $values", wasRunning && values.containsAll(listOf(0, 1)))
        assertEquals(emptySet<Int>(), vm.device.live.value!!.running)
        // Three toggles of a LOW start leave GPIO5 HIGH.
        assertEquals(1, vm.device.live.value!!.pins[5]!!.value)
    }

    @Test
    fun aBrokenProjectIsNotSentAndDeviceRefusalsShow() {
        // GPIO5 is never configured, so the SET_HIGH step fails validation.
        openProject { it.copy(programs = listOf(Program(1, "Bad", listOf(Step("a", Op.SET_HIGH, gpio = 5))))) }
        rule.runOnUiThread { vm.device.connectMock(board) }
        settle()
        rule.runOnUiThread { vm.device.act(project, board) { it.run(1) } }
        settle()
        assertEquals(
            "Fix this before sending to the device: Program \"Bad\", block 1: D1 is not set up as a digital output.",
            vm.device.notice.value,
        )
        // The refused project sent no config, so the live state still lists no pins.
        assertEquals(emptyMap<Int, Any>(), vm.device.live.value!!.pins)

        // With GPIO5 now an output the project passes validation and its config is sent, but PWM
        // on a plain output is refused by the simulator. The mode shown afterwards confirms the
        // config still arrived.
        rule.runOnUiThread { vm.update { it.copy(pins = listOf(PinConfig(5, PinMode.OUTPUT))) } }
        rule.runOnUiThread { vm.device.act(project, board) { it.setPwm(5, 100) } }
        settle()
        assertEquals("Simulator rejected the request: GPIO5 is not configured as pwm", vm.device.notice.value)
        assertEquals(PinMode.OUTPUT, vm.device.live.value!!.pins[5]!!.mode)
    }
}
