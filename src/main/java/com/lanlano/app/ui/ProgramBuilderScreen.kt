/*
 * The program builder: one program of the open project, picked by its index. Its name, its steps
 * in order (indented by Validation.depths, each with its own issues from Validation.programIssues
 * and what its op uses: pin, PWM value, wait, repeat count), moving and deleting steps, and a
 * button per Op to add a step. Every edit is saved at once through vm.update.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Op
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Step
import com.lanlano.app.core.Validation
import com.lanlano.app.core.formatDuration
import com.lanlano.app.newId

/**
 * The screen finds its own project through the vm's flows instead of receiving one. The program is
 * picked by its position in project.programs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgramBuilderScreen(vm: AppVm, programIndex: Int, onBack: () -> Unit) {
    val projects by vm.projects.collectAsState()
    val currentId by vm.currentId.collectAsState()
    // The project is the current one from the vm. If currentId matches no project, the screen
    // shows its "no such program" text.
    val project = projects.firstOrNull { it.id == currentId }
    val board = project?.let { vm.boardOf(it) }
    // getOrNull turns an out-of-range index into null instead of throwing.
    val program = project?.programs?.getOrNull(programIndex)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit program") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        if (project == null || board == null || program == null) {
            Text("There is no such program.", Modifier.padding(pad).padding(16.dp))
            // Returning from the Scaffold's content lambda skips the editor entirely.
            return@Scaffold
        }
        // Edits apply to the program as stored, found by its id.
        fun edit(change: (Program) -> Program) = vm.update { p ->
            p.copy(programs = p.programs.map { if (it.id == program.id) change(it) else it })
        }
        // Steps are matched by id inside the stored program, so an edit reaches the right step
        // even if the list changed meanwhile.
        fun editStep(id: String, change: (Step) -> Step) =
            edit { pr -> pr.copy(steps = pr.steps.map { if (it.id == id) change(it) else it }) }
        // The step is removed at i and inserted at i + by. For example, in [A, B, C], move(2, -1)
        // gives [A, B] and then [A, C, B]. The arrow buttons are disabled at either end, which
        // keeps i + by in range.
        fun move(i: Int, by: Int) = edit { pr ->
            pr.copy(steps = pr.steps.toMutableList().apply { add(i + by, removeAt(i)) })
        }
        // depths lines up with the steps by index, and each level indents a card by 20 dp.
        val depths = Validation.depths(program.steps)
        // Each issue carries the index of its step, so every card shows only its own issues.
        val issues = Validation.programIssues(project, board, program)
        // The typed name is held locally per program id, so the field doesn't depend on the stored
        // name coming back. Each edit is still saved at once.
        var name by remember(program.id) { mutableStateOf(program.name) }

        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                name, { name = it; edit { pr -> pr.copy(name = it) } }, Modifier.fillMaxWidth(),
                label = { Text("Program name") }, singleLine = true,
            )
            SectionLabel("Steps")
            if (program.steps.isEmpty()) Text("No steps yet. Add one below.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // key(step.id) moves each card's remembered state, such as a NumberField's text, along
            // with its step when steps are moved or deleted.
            program.steps.forEachIndexed { i, step ->
                key(step.id) {
                    Card(Modifier.fillMaxWidth().padding(start = (depths[i] * 20).dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stepTitle(board, step), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                IconButton({ move(i, -1) }, enabled = i > 0) { Icon(Icons.Filled.ArrowUpward, "Move up") }
                                // Disabled on the last step, so move never inserts past the end.
                                IconButton({ move(i, 1) }, enabled = i < program.steps.lastIndex) {
                                    Icon(Icons.Filled.ArrowDownward, "Move down")
                                }
                                // The step is deleted by id rather than by position.
                                IconButton({ edit { pr -> pr.copy(steps = pr.steps.filterNot { it.id == step.id }) } }) {
                                    Icon(Icons.Filled.Delete, "Delete")
                                }
                            }
                            // Only pins whose project mode suits this op are offered; see
                            // candidates.
                            StepFields(board, step, candidates(board, project, step.op)) { change ->
                                editStep(step.id, change)
                            }
                            issues.filter { it.step == i }.forEach { NoteCard(it.message, error = true) }
                        }
                    }
                }
            }
            SectionLabel("Add a step")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Op.entries.forEach { op ->
                    OutlinedButton({ edit { pr -> pr.copy(steps = pr.steps + Step(newId(), op)) } }) { Text(opTitle(op)) }
                }
            }
        }
    }
}

/** What a step's op uses: its pin, PWM value, wait or repeat count. */
@Composable
private fun StepFields(board: BoardDef, step: Step, pins: List<Int>, onChange: ((Step) -> Step) -> Unit) {
    // Ops that don't use a pin skip the chooser. The hint tells the user which pin mode to set on
    // the Board tab.
    if (step.op.needsGpio) {
        val wanted = if (step.op == Op.PWM) PinMode.PWM.title
        else if (step.op == Op.IF_HIGH || step.op == Op.IF_LOW) "an input or ${PinMode.OUTPUT.title}"
        else PinMode.OUTPUT.title
        PinChooser(board, pins, step.gpio, "Set a pin to $wanted on the Board tab first.") { g ->
            onChange { it.copy(gpio = g) }
        }
    }
    when (step.op) {
        // The value is not range-checked here; only the label names the allowed range.
        Op.PWM -> NumberField("PWM value (0 to 1023)", step.value) { v -> onChange { it.copy(value = v) } }
        // DurationField passes null for text it can't read, and null is ignored, so the stored
        // wait keeps its last valid value.
        Op.WAIT -> DurationField(step.ms, { ms -> ms?.let { onChange { s -> s.copy(ms = it) } } }, label = "Wait")
        Op.REPEAT -> NumberField("Repeat count", step.count) { n -> onChange { it.copy(count = n) } }
        else -> {}
    }
}

/** A whole-number box; each edit that reads as a number is reported. */
@Composable
private fun NumberField(label: String, initial: Int, onValue: (Int) -> Unit) {
    // The text is seeded once from initial and then keeps whatever is typed, even if it is
    // invalid. Later changes to the stored value don't refresh it.
    var text by remember { mutableStateOf("$initial") }
    OutlinedTextField(
        text, { text = it; it.trim().toIntOrNull()?.let(onValue) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** The board's pins, in board order, whose mode the op accepts in Validation.checkSteps. */
private fun candidates(board: BoardDef, project: Project, op: Op): List<Int> =
    board.pins.mapNotNull { it.gpio }.distinct().filter { g ->
        val m = project.modeOf(g)
        // The gpios are deduplicated first. This list is only used for ops that need a pin, so the
        // else branch covers SET_HIGH, SET_LOW and TOGGLE, which accept only OUTPUT pins.
        when (op) {
            Op.PWM -> m == PinMode.PWM
            // A condition step accepts any digital mode, whether input or output.
            Op.IF_HIGH, Op.IF_LOW -> m.isDigital
            else -> m == PinMode.OUTPUT
        }
    }

/**
 * The when covers every Op, so adding a new op means adding a title here.
 */
private fun opTitle(op: Op): String = when (op) {
    Op.SET_HIGH -> "Set HIGH"
    Op.SET_LOW -> "Set LOW"
    Op.TOGGLE -> "Toggle"
    Op.PWM -> "PWM"
    Op.WAIT -> "Wait"
    Op.REPEAT -> "Repeat"
    Op.IF_HIGH -> "If HIGH"
    Op.IF_LOW -> "If LOW"
    Op.END -> "End"
}

/** E.g. "Set HIGH D1", "PWM D5 512", "Wait 500 ms", "Repeat 3", "End". */
private fun stepTitle(board: BoardDef, step: Step): String = when (step.op) {
    // The wait is shown in the format produced by formatDuration.
    Op.WAIT -> "Wait ${formatDuration(step.ms)}"
    Op.REPEAT -> "Repeat ${step.count}"
    Op.END -> "End"
    else -> {
        // A gpio below 0 means no pin has been chosen yet, so no pin is shown. Otherwise the pin's
        // label is used, falling back to board.io when the board has no pin at that gpio.
        val pin = if (step.gpio < 0) "" else " " + (board.pinByGpio(step.gpio)?.label ?: board.io(step.gpio))
        // Only PWM steps append their value after the pin.
        opTitle(step.op) + pin + (if (step.op == Op.PWM) " ${step.value}" else "")
    }
}
