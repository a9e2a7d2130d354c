/*
 * The rules under the jobs: the wire config's round trip and what decoding refuses, the
 * simulator's blocks and manual commands, and the validation of steps and projects.
 */
package com.lanlano.app

import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.DeviceCore
import com.lanlano.app.core.Esp32S3DevKit
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Protocol
import com.lanlano.app.core.ProtocolException
import com.lanlano.app.core.Step
import com.lanlano.app.core.Validation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Runs without the app or Robolectric. Each test builds projects in memory and calls Protocol,
 * DeviceCore and Validation directly.
 */
class CoreRulesTest {
    private val board = D1Mini.def

    /**
     * D1 (GPIO5) is an output starting HIGH (init true) and D2 (GPIO4) is a pulled-up input, and
     * the given steps become program 1.
     */
    private fun project(vararg steps: Step, pins: List<PinConfig> = listOf(PinConfig(5, PinMode.OUTPUT, true), PinConfig(4, PinMode.INPUT_PULLUP))) =
        Project("p", "P", board.id, pins = pins, programs = listOf(Program(1, "Prog", steps.toList())))

    /**
     * Takes the same path as a real send: project to wire form, then to encoded text, then applied
     * to a fresh core for this board.
     */
    private fun core(project: Project) = DeviceCore(board).apply { applyConfig(Protocol.encodeConfig(Protocol.toWire(project))) }

    @Test
    fun configRoundTripsAndDecodingRefusesWhatTheBoardCantRun() {
        // The two Ends close the Repeat and the If. The PWM value 300 and the 250 ms wait test how
        // the fields map to the wire form.
        val p = project(Step("a", Op.IF_LOW, gpio = 4), Step("b", Op.PWM, gpio = 5, value = 300), Step("c", Op.WAIT, ms = 250),
            Step("d", Op.REPEAT, count = 4), Step("e", Op.END), Step("f", Op.END))
        val wire = Protocol.toWire(p)
        assertEquals(wire, Protocol.decodeConfig(Protocol.encodeConfig(wire), board))
        // On the wire, v carries the PWM value and ms the wait, and unused fields are 0: If LOW
        // gives (0, 0), PWM gives (300, 0) and Wait gives (0, 250).
        assertEquals(listOf(0 to 0L, 300 to 0L, 0 to 250L), wire.programs[0].steps.take(3).map { it.v to it.ms })
        // init true becomes 1 and the default becomes 0.
        assertEquals(listOf(1, 0), wire.pins.map { it.init })
        // Refused in turn: an unknown mode, GPIO17 as an output on this board, an unknown op,
        // cut-off JSON and an array at the top level. Each bad string is also the assertion
        // message, so a failure names which one.
        for (bad in listOf(
            """{"pins":[{"gpio":5,"mode":"zap","init":0}],"programs":[]}""",
            """{"pins":[{"gpio":17,"mode":"out","init":0}],"programs":[]}""",
            """{"pins":[],"programs":[{"id":1,"steps":[{"op":"jump","gpio":5,"v":0,"ms":0,"n":0}]}]}""",
            """{"pins":[""", "[]",
        )) assertThrows(bad, ProtocolException::class.java) { Protocol.decodeConfig(bad, board) }
    }

    @Test
    fun simulatorRunsBlocksAndRefusesWrongCommands() {
        // D2 rests LOW, so the If body is skipped and only the Repeat's toggles run: 3 toggles of a HIGH start.
        val c = core(project(Step("a", Op.IF_HIGH, gpio = 4), Step("b", Op.SET_LOW, gpio = 5), Step("c", Op.END),
            Step("d", Op.REPEAT, count = 3), Step("e", Op.TOGGLE, gpio = 5), Step("f", Op.END)))
        // Program 1 has no Wait, so it finishes at once. The If body is skipped, and three toggles
        // of a HIGH start leave 0, with nothing left running.
        c.run(1, 0)
        assertEquals(0, c.state(0).pins[5]!!.value)
        assertEquals(emptySet<Int>(), c.state(0).running)
        c.setSimulatedInput(4, 1)
        // With GPIO4 HIGH, the If body sets GPIO5 LOW first, and three toggles then end on 1.
        c.run(1, 1)
        assertEquals(1, c.state(1).pins[5]!!.value)
        c.stopAll()
        // Stopping all programs leaves pin levels as they were.
        assertEquals(1, c.state(2).pins[5]!!.value)
        // GPIO5 is a plain output, not PWM; GPIO4 is an input; the Wi-Fi password is too short;
        // and program 2 does not exist.
        assertThrows(ProtocolException::class.java) { c.setPwm(5, 10) }
        assertThrows(ProtocolException::class.java) { c.setPin(4, 1) }
        assertThrows(ProtocolException::class.java) { c.setWifi("Net", "short") }
        assertThrows(ProtocolException::class.java) { c.run(2, 0) }
    }

    @Test
    fun stepsAndProjectsAreChecked() {
        // The issues are for the program passed last, not the project's own steps; the project
        // supplies only the pin setup. Each issue carries the index of its step in that program.
        val issues = Validation.programIssues(project(Step("a", Op.REPEAT, count = 0), Step("b", Op.IF_HIGH, gpio = 5),
            Step("c", Op.PWM, gpio = 5, value = 2000), Step("d", Op.END), Step("e", Op.WAIT, ms = 0), Step("f", Op.SET_HIGH)), board, project().programs[0]
            .copy(steps = listOf(Step("a", Op.REPEAT, count = 0), Step("b", Op.END), Step("c", Op.END), Step("d", Op.PWM, gpio = 5, value = 2000),
                Step("e", Op.WAIT, ms = 0), Step("f", Op.SET_HIGH), Step("g", Op.IF_LOW, gpio = 17))))
        // Step 1's End closes the Repeat, so step 2's End is unmatched. The PWM step gets two
        // issues, and the If LOW on GPIO17 (A0) is both unconfigured and never closed.
        assertEquals(listOf(
            0 to "Repeat count must be 1 to 10000.", 2 to "This End has no Repeat or If above it.",
            3 to "D1 is not set up as a PWM output.", 3 to "PWM value must be 0 to 1023.",
            4 to "Wait must be between 1 ms and 1 hour.", 5 to "Choose a pin.", 6 to "A0 is not configured.",
            6 to "This block is missing its End.",
        ), issues.map { it.step to it.message })
        // Each End gets the depth of the block it closes. Traced: Repeat 0, If 1, Repeat 2, Wait
        // 3, then the Ends 2, 1, 0, and the final Wait 0.
        assertEquals(listOf(0, 1, 2, 3, 2, 1, 0, 0), Validation.depths(
            listOf(Op.REPEAT, Op.IF_HIGH, Op.REPEAT, Op.WAIT, Op.END, Op.END, Op.END, Op.WAIT).map { Step("s", it) }))

        val s3 = Esp32S3DevKit.def
        // Nine PWM pins (GPIO 4 to 12) are one over the limit of 8 in the expected message, and
        // program id 9 is rejected as a slot this board does not have.
        val tooMany = Project("p", "P", s3.id, pins = (4..12).map { PinConfig(it, PinMode.PWM) },
            programs = listOf(Program(9, "Nine")))
        assertEquals(listOf(
            "Program \"Nine\" uses a slot this board does not have.",
            "The ESP32-S3 N16R8 can run at most 8 PWM outputs at the same time (9 are set up).",
        ), Validation.projectIssues(tooMany, s3))
    }
}
