package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinDef
import com.lanlano.app.core.PinKind
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Project
import com.lanlano.app.core.Validation
import com.lanlano.app.device.Conn

// Detail card for one board pin: its name, live reading, mode choices,
// simulator controls and the timed-pulse tool.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PinPanel(
    vm: AppVm, project: Project, board: BoardDef, pin: PinDef,
    live: DeviceState?
) {
    // The connection is collected as Compose state, so this panel recomposes whenever it changes.
    // `connected` is null unless the state is `Conn.Connected`, and that null decides whether the
    // "Try it" section shows a prompt or live controls.
    val conn by vm.device.conn.collectAsState()
    val connected = conn as? Conn.Connected
    val gpio = pin.gpio
    // A pin without a GPIO number falls back to UNUSED, so every later `when (mode)` gets a real
    // value.
    val mode = gpio?.let { project.modeOf(it) } ?: PinMode.UNUSED
    // This is the stored PinConfig for this GPIO, or null when the project has none. Wherever its
    // `initialHigh` is read, null counts as false (LOW).
    val config = project.pins.find { it.gpio == gpio }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(pin.label, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        gpio?.let {
            // Analog pins get a fixed tag. Other pins are tagged with `board.io` of their GPIO
            // number.
            Tag(
                if (pin.kind == PinKind.ANALOG) "ADC0" else board.io(it),
                MaterialTheme.colorScheme.primary
            )
        }
        if (pin.alt.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Tag(pin.alt, MaterialTheme.colorScheme.secondary)
        }
    }
    Spacer(Modifier.height(4.dp))
    Text(pin.summary, style = MaterialTheme.typography.bodyLarge)
    pin.warnings.forEach {
        Spacer(Modifier.height(8.dp))
        NoteCard(it)
    }

    // Analog pins show only the reading and the simulator slider, then return early. The mode
    // chips, summary, "Try it" and pulse sections are never drawn for them.
    if (pin.kind == PinKind.ANALOG) {
        Spacer(Modifier.height(14.dp))
        SectionLabel("Live reading")
        Spacer(Modifier.height(6.dp))
        Text(
            live?.let { "${it.a0} of 1023" + (if (connected?.mock == true) "  (simulated)" else "") }
                ?: "Connect to a device to see the value.",
            style = MaterialTheme.typography.titleMedium
        )
        if (vm.device.mock != null) {
            // The slider value is remembered from the first composition's reading, so later live
            // updates do not move it. Each drag step sends the truncated float to the simulator;
            // for example, 511.7 becomes 511.
            var v by remember { mutableFloatStateOf((live?.a0 ?: 0).toFloat()) }
            Slider(value = v, onValueChange = {
                v = it; vm.device.mock!!.core.setSimulatedInput(pin.gpio!!, it.toInt())
            }, valueRange = 0f..1023f)
            Text(
                "Simulator only: drag to fake a voltage on A0.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    // Pins that are not configurable, or have no GPIO, stop after the summary and warnings. Below
    // this line `gpio` is known to be non-null.
    if (!pin.configurable || gpio == null) return

    Spacer(Modifier.height(16.dp))
    SectionLabel("Mode")
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip rewrites the pin list the same way. It removes any config for this GPIO, then
        // appends a new one unless the choice is UNUSED, so at most one PinConfig per GPIO
        // remains. `initialHigh` is copied from the current config, so switching an OUTPUT set to
        // HIGH over to PWM keeps `initialHigh = true`.
        board.modesFor(pin).forEach { m ->
            FilterChip(
                selected = mode == m,
                onClick = {
                    vm.update { p ->
                        val others = p.pins.filterNot { it.gpio == gpio }
                        p.copy(
                            pins = if (m == PinMode.UNUSED) others
                            else others + PinConfig(gpio, m, config?.initialHigh ?: false)
                        )
                    }
                }, label = { Text(m.label) })
        }
    }
    // This collects the modes the board does not offer for this pin. If `modesFor` returned only
    // INPUT and OUTPUT, the text would read "Not available on …: pull-down, pull-up, PWM."
    val unsupported = buildList {
        if (PinMode.INPUT_PULLDOWN !in board.modesFor(pin)) add("pull-down")
        if (PinMode.INPUT_PULLUP !in board.modesFor(pin)) add("pull-up")
        if (PinMode.PWM !in board.modesFor(pin)) add("PWM")
        if (PinMode.OUTPUT !in board.modesFor(pin)) add("output")
    }
    if (unsupported.isNotEmpty()) Text(
        "Not available on ${pin.label}: ${unsupported.joinToString()}.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp)
    )

    val usages = Validation.usages(project, gpio)
    // `broken` is true when some program both has at least one validation issue and has a step
    // that uses this GPIO.
    val broken = project.programs.any { p ->
        val issues = Validation.programIssues(project, board, p)
        issues.isNotEmpty() && p.steps.any { it.gpio == gpio }
    }
    // The note appears only when something uses the pin. When `broken` is true it becomes a card
    // with the flag set to true; otherwise it is a plain list of the users.
    if (usages.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        if (broken) NoteCard("This mode does not fit how ${pin.label} is used by ${usages.joinToString()}. Fix the mode or the program.", true)
        else Text(
            "Used by ${usages.joinToString()}.", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Mode-specific controls.
    when (mode) {
        PinMode.OUTPUT -> {
            Spacer(Modifier.height(14.dp))
            SectionLabel("Start-up and safe-state level")
            Spacer(Modifier.height(4.dp))
            // Index i out of 2 picks each segment's shape. A click changes `initialHigh` only on
            // this GPIO's config; if no config matches, `map` returns the list unchanged.
            SingleChoiceSegmentedButtonRow {
                listOf(false, true).forEachIndexed { i, high ->
                    SegmentedButton(
                        selected = (config?.initialHigh ?: false) == high,
                        onClick = {
                            vm.update { p ->
                                p.copy(pins = p.pins.map { if (it.gpio == gpio) it.copy(initialHigh = high) else it })
                            }
                        },
                        shape = SegmentedButtonDefaults.itemShape(i, 2)
                    ) { Text(if (high) "HIGH" else "LOW") }
                }
            }
            // The LED reminder depends on the board's summary text containing that exact phrase.
            if (pin.summary.contains("lit when LOW")) Text(
                "Remember: the on-board LED is on when ${pin.label} is LOW.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The board's own PWM note is used when it is not empty; otherwise the generic 0 to 1023
        // text is shown.
        PinMode.PWM -> Hint(board.pwmNote.ifEmpty { "PWM value 0 to 1023 (0 = off, 1023 = fully on). Starts at 0." })
        PinMode.INPUT -> Hint("Floating input: add your own pull resistor, or the reading will be random when nothing is connected.")
        PinMode.INPUT_PULLUP -> Hint("Reads HIGH when nothing is connected. Wire your switch between ${pin.label} and G: pressed = LOW.")
        PinMode.INPUT_PULLDOWN -> Hint("Reads LOW when nothing is connected. Wire your switch between ${pin.label} and 3V3: pressed = HIGH.")
        PinMode.ANALOG -> Hint("Reads 0 to 1023: 0 at 0 V and 1023 at ${board.logicVolts}. Never apply more than ${board.logicVolts}.")
        PinMode.UNUSED -> {}
    }

    // Configuration summary.
    Spacer(Modifier.height(14.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        // `desc` is a `when` expression with no else branch, so every PinMode value needs a branch
        // here.
        val desc = when (mode) {
            PinMode.UNUSED -> "not used"
            PinMode.OUTPUT -> "digital output, starts ${if (config?.initialHigh == true) "HIGH" else "LOW"}"
            PinMode.INPUT -> "digital input, no pull resistor"
            PinMode.INPUT_PULLUP -> "digital input with pull-up"
            PinMode.INPUT_PULLDOWN -> "digital input with pull-down"
            PinMode.PWM -> "PWM output, starts at 0"
            PinMode.ANALOG -> "analog input, 0 to 1023"
        }
        Text(
            "${pin.label} (${board.io(gpio)}): $desc", modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // The "Try it" section is skipped for unused pins. Without a connection it shows only a prompt
    // to connect.
    if (mode != PinMode.UNUSED) {
        Spacer(Modifier.height(16.dp))
        SectionLabel(if (connected?.mock == true) "Try it (simulator)" else "Try it")
        Spacer(Modifier.height(6.dp))
        if (connected == null) Text(
            "Connect on the Device tab to test this pin live.", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        else {
            // This is the device's last reported value for this GPIO. Null means nothing has been
            // reported yet and is shown as "not sent yet".
            val value = live?.pins?.get(gpio)?.value
            if (mode == PinMode.OUTPUT) {
                Text(
                    "Now: " + when (value) {
                        // Any non-zero value is shown as HIGH.
                        null -> "not sent yet"; 0 -> "LOW"; else -> "HIGH"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick = { vm.device.setOutput(gpio, true) }) { Text("HIGH") }
                    FilledTonalButton(onClick = { vm.device.setOutput(gpio, false) }) { Text("LOW") }
                    // Toggle sends HIGH unless the value is exactly 1. So 1 gives LOW, while 0 or
                    // an unknown (null) value gives HIGH.
                    OutlinedButton(onClick = {
                        vm.device.setOutput(gpio, value != 1)
                    }) { Text("Toggle") }
                }
            } else if (mode == PinMode.ANALOG) {
                Text(
                    "Reads: ${value?.let { "$it of 1023" } ?: "not sent yet"}",
                    style = MaterialTheme.typography.titleMedium
                )
                when {
                    // With no reading yet, the Sync button calls `vm.device.sync` with the current
                    // project and board. A slider is offered only once a value exists and the
                    // simulator is present.
                    value == null -> OutlinedButton({ vm.device.sync(project, board) }) { Text("Sync") }
                    vm.device.mock != null -> {
                        // This slider is seeded once from the first reported value and then keeps
                        // its own position. Each drag step pushes the truncated value into the
                        // simulator.
                        var v by remember { mutableFloatStateOf(value.toFloat()) }
                        Slider(value = v, onValueChange = {
                            v = it
                            vm.device.mock!!.core.setSimulatedInput(gpio, v.toInt())
                        }, valueRange = 0f..1023f)
                        Text(
                            "Simulator only: drag to fake a voltage.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else if (mode == PinMode.PWM) {
                // The PWM slider changes only local state while dragging and calls `setPwm` once,
                // on release. A drag ending at 512.9 sends a single command with 512. The starting
                // position is remembered from the first reported value, or 0.
                var v by remember { mutableFloatStateOf(value?.toFloat() ?: 0f) }
                Text("PWM value: ${v.toInt()}", style = MaterialTheme.typography.titleMedium)
                Slider(
                    value = v,
                    onValueChange = { v = it },
                    onValueChangeFinished = { vm.device.setPwm(gpio, v.toInt()) },
                    valueRange = 0f..1023f
                )
            } else {
                Text(
                    "Reads: " + when (value) {
                        null -> "not sent yet"; 0 -> "LOW"; else -> "HIGH"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                // This branch covers the digital input modes. A value of null offers Sync;
                // otherwise, on the simulator only, the switch shows checked for any value above 0
                // and writes 1 or 0 when flipped.
                if (value == null) OutlinedButton({ vm.device.sync(project, board) }) { Text("Sync") }
                else if (vm.device.mock != null) {
                    // Only the simulator has an input to drive; never show this on real hardware.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = value > 0, onCheckedChange = {
                            vm.device.mock?.core?.setSimulatedInput(gpio, if (it) 1 else 0)
                        })
                        Spacer(Modifier.width(10.dp))
                        Text("Simulator only: fake the signal on this pin", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // Turn this output pin into a timed pulse program.
    if (mode == PinMode.OUTPUT) {
        Spacer(Modifier.height(18.dp))
        SectionLabel("Timed pulse")
        Spacer(Modifier.height(2.dp))
        Text(
            "Creates a program: ${pin.label} HIGH, wait, ${pin.label} LOW. " +
                    "You can edit it and attach it to a button.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(6.dp))
        // Both values are remembered across recompositions. `msDelegate` holds the last duration
        // passed back by the field, and a null value disables the button. `msNameDelegate` holds
        // the name of the last added program for the confirmation line.
        var msDelegate by remember { mutableStateOf<Long?>(3000L) }
        var msNameDelegate by remember { mutableStateOf<String?>(null) }
        // The field starts at 3000 ms, matching the initial `msDelegate`. Any edit clears the
        // earlier "Added" message.
        DurationField(3000L, {
            msDelegate = it;
            msNameDelegate = null
        }, label = "Pulse length")
        // Once the project holds `board.maxPrograms` programs, the button is disabled and the
        // error line below explains why.
        val full = project.programs.size >= board.maxPrograms
        Button(
            onClick = {
                msDelegate?.let {
                    // `createTimedPulse` returns the new project together with the new program's
                    // name. The name is stored for the message, and the new project is returned
                    // from the lambda as the updated state.
                    vm.update { p ->
                        val (np, name) = Projects.createTimedPulse(
                            p, board, pin, it, gpio
                        )
                        msNameDelegate = name
                        np
                    }
                }
            },
            enabled = msDelegate != null && !full
        ) { Text("Add program") }
        if (full) Text(
            "All ${board.maxPrograms} program slots are used.", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        // The confirmation stays visible until the duration is edited again or the panel leaves
        // composition.
        msNameDelegate?.let {
            Text(
                "Added \"$it\". Find it on the Programs tab.",
                color = okGreen, style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // This bottom spacer is reached only by configurable pins with a GPIO; analog and
    // non-configurable pins returned earlier.
    Spacer(Modifier.height(24.dp))
}
