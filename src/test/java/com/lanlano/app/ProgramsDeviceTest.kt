/*
 * Jobs 8, 11, 13 and 14 on the simulator, and job 12's saved settings: the Programs tab runs and
 * stops a program, stop all, a broken program is shown and refused, the simulator refuses a short
 * hotspot password, and the Device tab's host, port, network name and password outlive the app.
 */
package com.lanlano.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanlano.app.core.DeviceSettings
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** D1 as OUTPUT and "Blink": Toggle D1, Wait 200 ms, repeated so that it keeps running. */
fun blinkProject(p: Project, vararg more: Program) = p.copy(
    pins = listOf(PinConfig(5, PinMode.OUTPUT)),
    programs = listOf(
        Program(1, "Blink", listOf(Step("r", Op.REPEAT, count = 1000), Step("t", Op.TOGGLE, 5),
            Step("w", Op.WAIT, ms = 200), Step("e", Op.END))),
    ) + more,
)

/** Settles until [done], or fails after 5 s. */
fun AppTest.settleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) { check(System.currentTimeMillis() < end) { "never happened" }; settle(100) }
}

/** Runs Blink from the Programs tab; D1's live value then takes both levels. */
fun AppTest.runBlinkAndSeeD1Change() {
    tab("Programs")
    rule.onNodeWithText("Run").performClick()
    waitForText("Running")
    val seen = mutableSetOf<Int?>()
    settleUntil { seen += vm.device.live.value?.pins?.get(5)?.value; seen.containsAll(listOf(0, 1)) }
}

class ProgramsDeviceTest : AppTest() {

    private fun useSimulator() {
        tab("Device")
        rule.onNodeWithText("Use the simulator").performScrollTo().performClick()
        waitForText("Simulator", substring = false)
    }

    @Test
    fun simulatorRunsAndStopsPrograms() {
        openProject("Lamp") { blinkProject(it) }
        useSimulator()
        runBlinkAndSeeD1Change()
        rule.onNodeWithText("Stop").performClick()
        settleUntil { vm.device.live.value?.running == emptySet<Int>() }
        rule.onNodeWithText("Running").assertDoesNotExist()

        rule.onNodeWithText("Run").performClick()
        waitForText("Running")
        tab("Device")
        rule.onNodeWithText("Stop all programs").performScrollTo().performClick()
        settleUntil { vm.device.live.value?.running == emptySet<Int>() && vm.device.live.value?.pins?.get(5)?.value == 0 }
    }

    @Test
    fun brokenProgramAndShortHotspotPasswordAreRefused() {
        openProject("Lamp") { blinkProject(it, Program(2, "Broken", listOf(Step("x", Op.TOGGLE, 4)))) }
        useSimulator()
        tab("Programs")
        rule.onNodeWithText("Block 1: D2 is not set up as a digital output.").assertExists()
        rule.onAllNodesWithText("Run")[1].performScrollTo().performClick()
        waitForText("Fix this before sending to the device: Program \"Broken\", block 1: D2 is not")
        assertNull(vm.device.live.value!!.pins[5])   // no config reached the simulator

        tab("Device")
        rule.onNodeWithText("New network name").performScrollTo().performTextInput("Lamp")
        rule.onNodeWithText("New password").performScrollTo().performTextInput("12345")
        rule.onNodeWithText("Change network").performScrollTo().performClick()
        waitForText("Simulator rejected the request: password must be 8 to 63 characters")
    }

    @Test
    fun wifiSettingsOutliveTheApp() {
        openProject("Lamp")
        tab("Device")
        rule.onNodeWithText("Host").performScrollTo().performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performScrollTo().performTextReplacement("8081")
        rule.onNodeWithText("Network name").performScrollTo().performTextInput("Lamp-AP")
        rule.onNodeWithText("Password").performScrollTo().performTextInput("secret-pass")
        val id = project.id
        val restarted = AppVm(rule.activity.application)
        assertEquals(DeviceSettings("Lamp-AP", "127.0.0.1", 8081), restarted.projects.value.single().device)
        assertEquals("secret-pass", restarted.secrets.get("ap_$id"))
    }
}
