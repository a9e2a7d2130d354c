/*
 * Job 9: the program builder, opened from the Programs tab: building the issue's nested program,
 * the pins offered per op, and moving steps.
 */
package com.lanlano.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Validation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramBuilderTest : AppTest() {

    /** Opens a project holding one empty program, then the builder from the Programs tab. */
    private fun openBuilder(vararg pins: PinConfig) {
        // The program starts with no steps, so every block in each test is added through the
        // builder.
        openProject("Builder") { it.copy(pins = pins.toList(), programs = listOf(Program(1, "Blink"))) }
        tab("Programs")
        // The project has one program, so there is one "Edit".
        rule.onNodeWithText("Edit").performClick()
        rule.waitForIdle()
    }

    private fun add(op: String) {
        // Requiring a click action selects the palette button and skips step rows with the same
        // text; the End rows, for example, have none.
        rule.onNode(hasText(op) and hasClickAction()).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun pick(pin: String) {
        // The last node with this label is the option in the newest pin picker.
        rule.onAllNodesWithText(pin).onLast().performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * The x position of a step's text shows how far it is indented.
     */
    private fun left(text: String) = node(text).fetchSemanticsNode().positionInRoot.x
    private fun top(text: String) = node(text).fetchSemanticsNode().positionInRoot.y
    private fun node(text: String): SemanticsNodeInteraction = rule.onAllNodesWithText(text).onLast()

    @Test
    fun buildsTheNestedProgramAndShowsAMissingEnd() {
        openBuilder(PinConfig(5, PinMode.OUTPUT), PinConfig(4, PinMode.INPUT_PULLUP))
        rule.onNodeWithText("Program name").performTextReplacement("Blink D1")
        add("Repeat")
        rule.onNodeWithText("Repeat count").performTextReplacement("3")
        add("Set HIGH"); pick("D1 (GPIO5)")
        add("Wait")
        // The Wait's duration field is found by its label and by being editable.
        val wait = rule.onNode(hasText("Wait") and hasSetTextAction())
        wait.performTextReplacement("NaN")
        // Text that is not a number is refused with the range in seconds, and 0.5 is then stored
        // as 500 ms.
        rule.onNodeWithText("Enter 0.001 to 3600 seconds").assertExists()
        wait.performTextReplacement("0.5")
        add("Set LOW"); pick("D1 (GPIO5)")
        add("If LOW"); pick("D2 (GPIO4)")
        add("Toggle"); pick("D1 (GPIO5)")
        // The first End closes If LOW and the second closes Repeat.
        add("End"); add("End")

        listOf("Repeat 3", "Set HIGH D1", "Wait 500 ms", "Set LOW D1", "If LOW D2", "Toggle D1")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // End rows in the list have no click action, so this counts the two step rows and not the
        // palette button.
        rule.onAllNodes(hasText("End") and !hasClickAction()).assertCountEquals(2)
        // Set HIGH sits inside Repeat, If LOW at the same level, and Toggle one level deeper,
        // inside the If.
        assertTrue(left("Set HIGH D1") > left("Repeat 3"))
        assertEquals(left("Set HIGH D1"), left("If LOW D2"))
        assertTrue(left("Toggle D1") > left("If LOW D2"))

        val program = project.programs.single()
        assertEquals("Blink D1", program.name)
        assertEquals(emptyList<Any>(), Validation.programIssues(project, D1Mini.def, program))
        // Steps without a pin store gpio -1.
        assertEquals(
            listOf("REPEAT -1 3", "SET_HIGH 5", "WAIT -1 500", "SET_LOW 5", "IF_LOW 4", "TOGGLE 5", "END -1", "END -1"),
            program.steps.map {
                "${it.op} ${it.gpio}" + (if (it.op == Op.WAIT) " ${it.ms}" else "") + (if (it.op == Op.REPEAT) " ${it.count}" else "")
            },
        )

        // The eight steps have one Delete each, in order, so index 7 removes the final End and
        // leaves Repeat unclosed.
        rule.onAllNodesWithContentDescription("Delete")[7].performScrollTo().performClick()
        rule.waitForIdle()
        val missing = top("This block is missing its End.")
        // The missing-End message shows directly under the Repeat row, above its first inner step.
        assertTrue(missing > top("Repeat 3") && missing < top("Set HIGH D1"))
    }

    @Test
    fun offersOnlyThePinsEachOpAcceptsAndMovesSteps() {
        // No pin is a digital output; GPIO4 is an input and GPIO14 is PWM.
        openBuilder(PinConfig(4, PinMode.INPUT_PULLUP), PinConfig(14, PinMode.PWM))
        add("Set HIGH")
        // With no output pins, Set HIGH shows a hint instead of a pin list.
        rule.onNodeWithText("Set a pin to Digital output on the Board tab first.").assertExists()
        add("If HIGH")
        rule.onNodeWithText("D2 (GPIO4)").assertExists()
        // If HIGH lists inputs only, so the PWM pin is not offered.
        rule.onNodeWithText("D5 (GPIO14)").assertDoesNotExist()
        add("PWM")
        // D2 still appears once (from the If HIGH picker), so the PWM picker does not offer the
        // input pin.
        rule.onAllNodesWithText("D2 (GPIO4)").assertCountEquals(1)
        pick("D5 (GPIO14)")
        rule.onNodeWithText("PWM value (0 to 1023)").performTextReplacement("512")
        rule.onNodeWithText("PWM D5 512").assertExists()

        // The steps start as SET_HIGH, IF_HIGH, PWM. Moving PWM up gives SET_HIGH, PWM, IF_HIGH,
        // and moving SET_HIGH down gives PWM, SET_HIGH, IF_HIGH.
        rule.onAllNodesWithContentDescription("Move up")[2].performScrollTo().performClick()
        rule.onAllNodesWithContentDescription("Move down")[0].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf(Op.PWM, Op.SET_HIGH, Op.IF_HIGH), project.programs.single().steps.map { it.op })
        // The step's pin and value move with it.
        assertEquals(14 to 512, project.programs.single().steps[0].let { it.gpio to it.value })
    }

}
