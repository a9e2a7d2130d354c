/*
 * The Controls tab: the project's dashboard of widgets, laid on a Limits.GRID_COLS-column grid by
 * their col, row, w and h. Add chips put a widget of each type in the first free cell; a widget's
 * pencil opens its editor (title, pin, a button's press and release actions, delete). A widget
 * with a Validation.widgetIssue shows the reason instead of its control; the others act on the
 * connected board through vm.device.act and show the live values.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Limits
import com.lanlano.app.core.PinKind
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.PressAction
import com.lanlano.app.core.Project
import com.lanlano.app.core.Validation
import com.lanlano.app.core.Widget
import com.lanlano.app.core.WidgetType
import com.lanlano.app.newId

/**
 * Only the id of the widget being edited is saved across recreation. The widget itself is looked
 * up again on every composition, so the editor always shows the stored version.
 */
@Composable
fun ControlsTab(vm: AppVm, project: Project, board: BoardDef) {
    // Every card shares this one snapshot. It is null until the device reports a state, and then
    // all readings show as empty or off.
    val live by vm.device.live.collectAsState()
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // If the widget being edited is deleted or disappears from the project, this becomes null and
    // the add chips come back, even though editing still holds the old id.
    val edited = project.widgets.firstOrNull { it.id == editing }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The editor takes the place of the add chips while the grid stays below it. onDone clears
        // editing, which closes the editor.
        if (edited != null) WidgetEditor(vm, project, board, edited) { editing = null }
        else {
            SectionLabel("Add a control")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per WidgetType, in the enum's order.
                WidgetType.entries.forEach { t ->
                    AssistChip(
                        onClick = {
                            vm.update { p ->
                                val (col, row) = freeCell(p.widgets)
                                // The free cell is found inside vm.update from p, the stored
                                // project, so it reflects the widgets as saved. The new widget is
                                // 1x1, takes the type's title and gets a new id.
                                p.copy(widgets = p.widgets + Widget(newId(), t, t.title, col, row, 1, 1))
                            }
                        },
                        label = { Text("Add ${t.title.replaceFirstChar { it.lowercase() }}") },
                        leadingIcon = { Icon(Icons.Filled.Add, null) },
                    )
                }
            }
        }
        // Every widget is drawn, including the one being edited. Its pencil sets editing to that
        // widget's id.
        WidgetGrid(project.widgets) { w -> WidgetCard(vm, project, board, w, live) { editing = w.id } }
    }
}

/** The first 1x1 cell no widget covers, scanning rows then columns. */
private fun freeCell(widgets: List<Widget>): Pair<Int, Int> =
    generateSequence(0) { it + 1 }.map { it % Limits.GRID_COLS to it / Limits.GRID_COLS }.first { (c, r) ->
        widgets.none { c in it.col until it.col + it.w && r in it.row until it.row + it.h }
    }

// Cells are a quarter of the width wide, and all rows share one height: at least a cell, or what
// the tallest widget needs per row it spans.
@Composable
private fun WidgetGrid(widgets: List<Widget>, content: @Composable (Widget) -> Unit) {
    // key(it.id) keeps each card's state tied to its widget when the list changes. Placement
    // relies on measurable i belonging to widgets[i], which holds while each content call emits
    // exactly one layout node; WidgetCard's Card is that single root.
    Layout({ widgets.forEach { key(it.id) { content(it) } } }) { ms, c ->
        val cell = c.maxWidth / Limits.GRID_COLS
        // Each widget's need per row is its min intrinsic height at its own span width divided by
        // its row count. For example, with cell 250, a 2-row widget needing 600 asks for 300, so
        // every row becomes 300. With no widgets, or small needs, rowH stays at cell.
        val rowH = ms.indices.maxOfOrNull { i ->
            ms[i].minIntrinsicHeight(cell * widgets[i].w) / widgets[i].h
        }?.coerceAtLeast(cell) ?: cell
        // Fixed constraints force each card to exactly its span, w cells wide and h rows tall.
        val ps = ms.mapIndexed { i, m -> m.measure(Constraints.fixed(cell * widgets[i].w, rowH * widgets[i].h)) }
        // The height reaches the lowest bottom edge of any widget, and is 0 when there are none.
        // Overlapping widgets are not checked and simply draw on top of each other.
        layout(c.maxWidth, rowH * (widgets.maxOfOrNull { it.row + it.h } ?: 0)) {
            // Each position is its col and row scaled by cell and rowH, so nothing flows: empty
            // cells stay empty.
            ps.forEachIndexed { i, p -> p.place(cell * widgets[i].col, rowH * widgets[i].row) }
        }
    }
}

@Composable
private fun WidgetCard(vm: AppVm, project: Project, board: BoardDef, w: Widget, live: DeviceState?, onEdit: () -> Unit) {
    // An issue replaces the whole control, so a widget with a bad pin sends nothing and shows no
    // reading.
    val issue = Validation.widgetIssue(project, board, w)
    // The A0 pin has no entry of its own in the live pins: its reading is the live a0.
    val analogPin = board.pinByGpio(w.gpio)?.kind == PinKind.ANALOG
    // The value is null when there is no live state yet or the board reported nothing for this
    // gpio.
    val value = if (analogPin) live?.a0 else live?.pins?.get(w.gpio)?.value
    Card(Modifier.padding(4.dp)) {
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row {
                Text(w.title, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                Icon(Icons.Filled.Edit, "Edit ${w.title}", Modifier.size(18.dp).clickable(onClick = onEdit))
            }
            if (issue != null) {
                Text(issue, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            } else when (w.type) {
                // A label shows only its title.
                WidgetType.LABEL -> {}
                // Acts on press and again on release, so a held button keeps its press action going.
                WidgetType.BUTTON -> Surface(
                    shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth().pointerInput(w, project) {
                        // onPress runs as a suspending handler: the press action goes out at once,
                        // the handler waits until the finger lifts or the gesture is cancelled,
                        // and the release action is sent in both cases. pointerInput is keyed on w
                        // and project, so the handler restarts with the current actions after an
                        // edit.
                        detectTapGestures(onPress = {
                            perform(vm, project, board, w.onPress, w.pressProgram, w.gpio)
                            tryAwaitRelease()
                            perform(vm, project, board, w.onRelease, w.releaseProgram, w.gpio)
                        })
                    },
                ) {
                    Icon(Icons.Filled.TouchApp, "Press ${w.title}", Modifier.padding(8.dp),
                        tint = MaterialTheme.colorScheme.onPrimary)
                }
                // The switch's position comes from the live value, not from local state. It flips
                // only once the board reports the new level, and a missing value counts as off.
                WidgetType.TOGGLE -> Switch(
                    checked = (value ?: 0) > 0,
                    onCheckedChange = { on -> vm.device.act(project, board) { it.setPin(w.gpio, on) } },
                )
                WidgetType.LED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any value above 0 counts as lit, including a PWM level or an analog reading.
                    val lit = (value ?: 0) > 0
                    Box(Modifier.size(16.dp).background(if (lit) HighColor else MaterialTheme.colorScheme.outlineVariant, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    Text(if (lit) "On" else "Off")
                }
                WidgetType.INPUT -> Text(
                    when {
                        // The em dash means no reading is available.
                        value == null -> "—"
                        // The A0 pin, or a pin the project sets to ANALOG, shows its raw number.
                        // Any other pin shows HIGH for any value above 0 and LOW otherwise.
                        analogPin || project.modeOf(w.gpio) == PinMode.ANALOG -> "$value"
                        value > 0 -> "HIGH"
                        else -> "LOW"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/** One press or release action on the connected board; NONE sends nothing. */
private fun perform(vm: AppVm, project: Project, board: BoardDef, a: PressAction, program: Int, gpio: Int) {
    // Returning early means NONE does not even call act.
    if (a == PressAction.NONE) return
    // Every action goes through vm.device.act with the project and board. A run or stop uses the
    // program id stored on the widget, and the pin actions use the widget's gpio.
    vm.device.act(project, board) { c ->
        when (a) {
            PressAction.RUN_PROGRAM -> c.run(program)
            PressAction.STOP_PROGRAM -> c.stop(program)
            PressAction.SET_HIGH -> c.setPin(gpio, true)
            PressAction.SET_LOW -> c.setPin(gpio, false)
            PressAction.TOGGLE -> c.toggle(gpio)
            // This branch is never reached because of the early return above. It is listed so the
            // when names every entry.
            PressAction.NONE -> {}
        }
    }
}

/**
 * There is no draft copy. Every keystroke and choice is written straight to the project through
 * vm.update, so Done only closes the editor.
 */
@Composable
private fun WidgetEditor(vm: AppVm, project: Project, board: BoardDef, w: Widget, onDone: () -> Unit) {
    // The widget is matched by id against the stored project p, not against the w captured here.
    fun change(f: (Widget) -> Widget) =
        vm.update { p -> p.copy(widgets = p.widgets.map { if (it.id == w.id) f(it) else it }) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Edit ${w.type.title}", Modifier.weight(1f))
                // The widget is removed first and then the editor is closed, so ControlsTab never
                // looks up a widget that is gone.
                TextButton({ vm.update { p -> p.copy(widgets = p.widgets.filterNot { it.id == w.id }) }; onDone() }) {
                    Text("Delete")
                }
                Button(onDone) { Text("Done") }
            }
            OutlinedTextField(
                w.title, { t -> change { it.copy(title = t) } }, Modifier.fillMaxWidth(),
                label = { Text("Title") }, singleLine = true,
            )
            if (w.type != WidgetType.LABEL) {
                SectionLabel("Pin")
                // An input indicator may also read the analog pin (A0).
                val pins = board.pins.filter { it.configurable || w.type == WidgetType.INPUT && it.kind == PinKind.ANALOG }
                // Board pins without a gpio are dropped before the chooser sees them.
                PinChooser(board, pins.mapNotNull { it.gpio }, w.gpio, "This board has no pins to choose.") { g ->
                    change { it.copy(gpio = g) }
                }
            }
            // Only buttons have press and release actions. Other widget types keep theirs
            // unchanged.
            if (w.type == WidgetType.BUTTON) {
                ActionChooser("When pressed", project, w.onPress, w.pressProgram) { a, id ->
                    change { it.copy(onPress = a, pressProgram = id) }
                }
                ActionChooser("When released", project, w.onRelease, w.releaseProgram) { a, id ->
                    change { it.copy(onRelease = a, releaseProgram = id) }
                }
            }
        }
    }
}

/** A button's action choice, and the program for Run and Stop. */
@Composable
private fun ActionChooser(label: String, project: Project, action: PressAction, program: Int, onChange: (PressAction, Int) -> Unit) {
    // Choosing a new action keeps the current program id, even for actions that ignore it. So
    // switching back to Run still has the old program selected.
    SectionLabel(label)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PressAction.entries.forEach { a -> FilterChip(action == a, { onChange(a, program) }, label = { Text(a.title) }) }
    }
    if (action == PressAction.RUN_PROGRAM || action == PressAction.STOP_PROGRAM) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Program chips are matched by id. If the stored id matches no program, no chip is
            // selected.
            project.programs.forEach { p -> FilterChip(program == p.id, { onChange(action, p.id) }, label = { Text(p.name) }) }
        }
    }
}
