/*
 * Job 10: the Controls tab's dashboard, added and edited on screen and used on the simulator.
 */
package com.lanlano.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.PressAction
import com.lanlano.app.core.Program
import com.lanlano.app.core.Step
import com.lanlano.app.core.Widget
import com.lanlano.app.core.WidgetType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlsTest : AppTest() {

    /**
     * Picks the i-th node whose whole text equals [text], so a label shown twice (such as a
     * program name in both the press and release pickers) can be told apart, and scrolls it into
     * view before clicking.
     */
    private fun tap(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()

    /**
     * Only finds and scrolls the node; callers choose the gesture (click, or a separate down and
     * up).
     */
    private fun described(desc: String) = rule.onNodeWithContentDescription(desc).performScrollTo()

    /** Adds a widget of [type] and opens its editor. */
    private fun add(type: String, title: String) {
        tap("Add $type")
        // The new widget's edit control is described as "Edit <title>", with the title passed by
        // each caller matching the default title the type gets.
        described("Edit $title").performClick()
    }

    private fun connect() {
        // connectMock runs on the UI thread, and the settle afterwards lets the first live state
        // arrive before anything reads vm.device.live.
        rule.runOnUiThread { vm.device.connectMock(D1Mini.def) }
        settle()
    }

    /**
     * Null while no live state exists or the pin is missing from it; otherwise the pin's current
     * level as a number.
     */
    private fun pin(gpio: Int) = vm.device.live.value?.pins?.get(gpio)?.value

    /**
     * Program id 1, toggling GPIO5 every 500 ms for 100 rounds, so it is still running while the
     * button is held.
     */
    private val blink = Program(1, "Blink", listOf(
        Step("r", Op.REPEAT, count = 100), Step("t", Op.TOGGLE, gpio = 5), Step("w", Op.WAIT, ms = 500), Step("e", Op.END),
    ))

    @Test
    fun dashboardDrivesTheSimulatorAndSurvivesARestart() {
        // The three preset widgets fill columns 0 to 2 of row 0. The expected positions of the two
        // new widgets, (3, 0) and then (0, 1), mean a new one-cell widget takes the first free
        // cell and wraps to the next row after column 3.
        openProject("Dash") {
            it.copy(
                pins = listOf(PinConfig(5, PinMode.OUTPUT), PinConfig(4, PinMode.INPUT_PULLUP)), programs = listOf(blink),
                widgets = listOf(
                    Widget("l", WidgetType.LED, "Lamp", 0, 0, 1, 1, gpio = 5),
                    Widget("i", WidgetType.INPUT, "Door", 1, 0, 1, 1, gpio = 4),
                    Widget("n", WidgetType.BUTTON, "Idle", 2, 0, 1, 1),
                ),
            )
        }
        tab("Controls")
        // The preset "Idle" button has no press action, and its card shows this text.
        rule.onNodeWithText("No action assigned").assertExists()
        add("toggle switch", "Toggle switch")
        // D1 is GPIO5, which the preset config sets as an output.
        tap("D1 (GPIO5)")
        tap("Done")
        add("button", "Button")
        tap("Run a program")
        tap("Blink")
        // Index 1 is the second "Stop a program" option, the one for release, so pressing runs
        // Blink and releasing stops it; the next tap likewise picks the second "Blink", in the
        // release list.
        tap("Stop a program", 1)
        tap("Blink", 1)
        tap("Done")
        // drop(3) skips the preset widgets so only the toggle and the button are checked.
        assertEquals(listOf(3 to 0, 0 to 1), project.widgets.drop(3).map { it.col to it.row })

        connect()
        // Only the new switch is toggleable, so this finds exactly one node.
        val toggle = rule.onNode(isToggleable()).performScrollTo()
        toggle.performClick()
        // Waiting for the exact label ensures the screen shows the new state before the pin is
        // read from the live value.
        waitForText("On", substring = false)
        toggle.assertIsOn()
        assertEquals(1, pin(5))
        toggle.performClick()
        waitForText("Off", substring = false)
        assertEquals(0, pin(5))

        val button = described("Press Button")
        // Down and up are sent as separate gestures with a settle between them, so the running set
        // can be checked while the button is held.
        button.performTouchInput { down(center) }
        settle()
        // The set holds program ids, and Blink is program 1.
        assertEquals(setOf(1), vm.device.live.value!!.running)
        button.performTouchInput { up() }
        settle()
        assertEquals(emptySet<Int>(), vm.device.live.value!!.running)

        // The Door indicator watches GPIO4, so driving the simulated input makes its text follow:
        // 1 shows HIGH and 0 shows LOW.
        vm.device.mock!!.core.setSimulatedInput(4, 1)
        waitForText("HIGH", substring = false)
        vm.device.mock!!.core.setSimulatedInput(4, 0)
        waitForText("LOW", substring = false)

        val widgets = project.widgets
        // The widgets are captured before the activity is recreated. A fresh AppVm then has to
        // read back the same list from storage, not from the old view model.
        rule.activityRule.scenario.recreate()
        assertEquals(widgets, AppVm(rule.activity.application).projects.value.single().widgets)
        rule.onNodeWithText("Lamp").assertExists()
    }

    @Test
    fun buttonsSetAndToggleTheirPin() {
        openProject {
            it.copy(
                pins = listOf(PinConfig(5, PinMode.OUTPUT)),
                widgets = listOf(
                    Widget("s", WidgetType.BUTTON, "Hold", 0, 0, 1, 1, gpio = 5,
                        onPress = PressAction.SET_HIGH, onRelease = PressAction.SET_LOW),
                    Widget("t", WidgetType.BUTTON, "Flip", 1, 0, 1, 1, gpio = 5, onPress = PressAction.TOGGLE),
                ),
            )
        }
        tab("Controls")
        connect()
        // A click is a down and an up. Flip only acts on press, so GPIO5 goes from its initial 0
        // to 1.
        described("Press Flip").performTouchInput { click() }
        settle()
        assertEquals(1, pin(5))
        val hold = described("Press Hold")
        hold.performTouchInput { down(center) }
        settle()
        assertEquals(1, pin(5))
        // Hold's release action is SET_LOW, so lifting drops GPIO5 to 0.
        hold.performTouchInput { up() }
        settle()
        assertEquals(0, pin(5))
    }

    @Test
    fun inputIndicatorOnA0ShowsTheLiveA0() {
        openProject()
        tab("Controls")
        add("input indicator", "Input indicator")
        // A0 is offered under its GPIO number, 17.
        tap("A0 (GPIO17)")
        tap("Done")
        connect()
        // The raw reading is set straight on the simulator core, and the indicator shows it
        // unchanged.
        vm.device.mock!!.core.a0 = 700
        waitForText("700", substring = false)
    }

    @Test
    fun newWidgetSkipsAWideOneAndIsRenamedThenDeleted() {
        // The preset label spans two columns (0 and 1), so the next one-cell widget has to land at
        // column 2 of row 0.
        openProject { it.copy(widgets = listOf(Widget("w", WidgetType.LABEL, "Wide", 0, 0, 2, 1))) }
        tab("Controls")
        add("text label", "Text label")
        rule.onNodeWithText("Title").performTextReplacement("Note")
        tap("Done")
        val added = project.widgets.last()
        assertEquals(Triple("Note", 2, 0), Triple(added.title, added.col, added.row))
        val wide = rule.onNodeWithText("Wide").getUnclippedBoundsInRoot()
        // Compares on-screen bounds as well as the stored position, so the new label is drawn to
        // the right of the wide one.
        assertTrue(rule.onNodeWithText("Note").getUnclippedBoundsInRoot().left > wide.right)

        described("Edit Note").performClick()
        // Delete in the editor removes the widget, leaving only the preset label.
        tap("Delete")
        assertEquals(listOf("Wide"), project.widgets.map { it.title })
    }
}
