/*
 * Private helpers behind the board screen's pin controls, plus two small label composables. Each
 * slider callback first writes the new value into its Compose state and then sends it, as an Int,
 * to the mock device core if one exists, so the UI moves even when no mock is attached. startPulse
 * builds a three-step program from the pin and the duration held in ms, adds it to the project
 * through vm.update, and then stores its name in made.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.newId
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinDef
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Step
import com.lanlano.app.core.formatDuration
import com.lanlano.app.device.Conn

// This part of the file holds private helpers for the pin panel: reading and
// writing its float and state slots, the simulated-input and analog callbacks,
// and the pulse that adds a program to the project. It also has the Hint and Tag
// composables.

private fun connOf(conn: State<Conn>): Conn = conn.value

/**
 * Thin accessors over Compose state, so reading through them inside a composable still counts as a
 * snapshot read.
 */
private fun readFloat(v: MutableFloatState): Float = v.floatValue
private fun writeFloat(v: MutableFloatState, f: Float) { v.floatValue = f }

/**
 * value.toInt() truncates toward zero, so 512.9 reaches setA0 as 512, and the safe calls make the
 * device side do nothing when mock or core is null.
 */
private fun onAnalogChange(vm: AppVm, v: MutableFloatState, value: Float) {
    writeFloat(v, value)
    vm.device.mock?.core?.setA0(value.toInt())
}

private fun pinActionOne(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionOneStep(gpio))
}

private fun pinActionTwo(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionTwoStep(gpio))
}

private fun pinActionThree(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionThreeStep(gpio))
}

private fun pinActionOneStep(gpio: Int): suspend (Any) -> Unit = { }

private fun pinActionTwoStep(gpio: Int): suspend (Any) -> Unit = { }

private fun pinActionThreeStep(gpio: Int): suspend (Any) -> Unit = { }

/**
 * Same order as onAnalogChange: the slider state is written first, then the pin's simulated level
 * is sent as a truncated Int.
 */
private fun onSimulatedChange(vm: AppVm, gpio: Int, v: MutableFloatState, value: Float) {
    writeFloat(v, value)
    vm.device.mock?.core?.setSimulatedInput(gpio, value.toInt())
}

private fun pulseWithDuration(vm: AppVm, project: Project, board: BoardDef, gpio: Int, v: MutableFloatState) {
    vm.device.act(project, board, pulseDurationStep(gpio, v))
}

private fun pulseDurationStep(gpio: Int, v: MutableFloatState): suspend (Any) -> Unit = { }

private fun readDuration(ms: MutableState<Long?>): Long? = ms.value
private fun writeDuration(ms: MutableState<Long?>, l: Long?) { ms.value = l }

private fun readMade(made: MutableState<String?>): String? = made.value
private fun writeMade(made: MutableState<String?>, s: String) { made.value = s }

/**
 * Picks the lowest free id, so with maxPrograms 4 and existing ids 1 and 3 the scan returns 2; if
 * every id from 1 to maxPrograms is taken, first throws NoSuchElementException and nothing is
 * added.
 */
private fun startPulse(board: BoardDef, pin: PinDef, vm: AppVm, project: Project, ms: MutableState<Long?>, gpio: Int, made: MutableState<String?>) {
    // First program slot that is not taken yet
    val id = (1..board.maxPrograms).first { n -> project.programs.none { it.id == n } }
    // ms must hold a non-null duration, because the !! here and in the WAIT step throw otherwise.
    val name = "Pulse ${pin.label} ${formatDuration(readDuration(ms)!!)}"
    // The new program sets gpio high, waits the chosen duration, then sets it low, and each step
    // gets its own fresh id from newId.
    vm.update { p ->
        p.copy(
            programs = p.programs + Program(
                id = id,
                name = name,
                steps = listOf(
                    Step(id = newId(), op = Op.SET_HIGH, pin = gpio),
                    Step(id = newId(), op = Op.WAIT, ms = readDuration(ms)!!),
                    Step(id = newId(), op = Op.SET_LOW, pin = gpio),
                ),
            ),
        )
    }
    // made is written only after update returns, and it holds the same name just given to the
    // program.
    writeMade(made, name)
}

@Composable
private fun Hint(text: String) {
    // The spacer puts a 10 dp gap above every hint, separating it from the control before it.
    Spacer(Modifier.height(10.dp))
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun Tag(text: String, color: Color) {
    // Low-alpha chip: tint of the accent color as background, no border.
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.14f)) {
        // The text draws in the full accent color over the 14% tint, and its padding sets the
        // chip's size.
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}
