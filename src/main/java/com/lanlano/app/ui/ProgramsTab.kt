/*
 * The Programs tab: each program of the project with its problems, Run and Stop on the connected
 * device (Stop is live while the device reports it running), Edit to open it in the builder and
 * Delete; Add makes an empty program in the lowest free slot up to the board's maxPrograms.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Validation

/**
 * Every edit here goes through vm.update, which receives the current project and stores the copy
 * returned. Run and Stop go through vm.device.act. Edit reports the program's list position, while
 * Run, Stop and Delete use its slot id.
 */
@Composable
fun ProgramsTab(vm: AppVm, project: Project, board: BoardDef, onEditProgram: (Int) -> Unit) {
    // When live is null, no program counts as running, so every Stop button stays disabled.
    val live by vm.device.live.collectAsState()
    // With >=, a project holding as many programs as the board allows, or more, counts as full,
    // which disables Add and shows the note at the end.
    val full = project.programs.size >= board.maxPrograms
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("Programs (${project.programs.size} of ${board.maxPrograms})")
        if (project.programs.isEmpty()) Text(
            "No programs yet. Add one, or make a timed pulse from an output pin on the Board tab.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // index is the position in project.programs and goes only to onEditProgram. prog.id is the
        // slot number used by the device calls and by Delete.
        project.programs.forEachIndexed { index, prog ->
            val running = live?.running?.contains(prog.id) == true
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(prog.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        if (running) Tag("Running", OkGreen)
                        // Delete removes every program whose id equals this one, at once and
                        // without asking. It filters the project passed into update, not the
                        // captured one.
                        IconButton({ vm.update { p -> p.copy(programs = p.programs.filterNot { it.id == prog.id }) } }) {
                            Icon(Icons.Filled.Delete, "Delete ${prog.name}")
                        }
                    }
                    // The slot shown is the program's id, which can differ from its place in the
                    // list.
                    Text(
                        "Slot ${prog.id} · ${prog.steps.size} blocks",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Issue steps are zero-based, so an issue on step 0 reads "Block 1".
                    Validation.programIssues(project, board, prog).forEach {
                        NoteCard("Block ${it.step + 1}: ${it.message}", error = true)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button({ vm.device.act(project, board) { it.run(prog.id) } }) { Text("Run") }
                        Spacer(Modifier.width(8.dp))
                        // Stop is clickable only while the device's live state lists this
                        // program's id as running.
                        OutlinedButton({ vm.device.act(project, board) { it.stop(prog.id) } }, enabled = running) { Text("Stop") }
                        Spacer(Modifier.weight(1f))
                        // Passes the list index, so the editor must read the same list order this
                        // screen shows.
                        TextButton({ onEditProgram(index) }) { Text("Edit") }
                    }
                }
            }
        }
        // The free slot is searched in the project given to update, not in the one captured when
        // the button was drawn. With ids 1 and 3 and a maxPrograms of 4, the new program gets id
        // 2.
        Button(
            onClick = {
                vm.update { p ->
                    val id = (1..board.maxPrograms).first { n -> p.programs.none { it.id == n } }
                    // The new program is appended, so list order follows the order of adding, not
                    // slot numbers. Slot 2 added after 3 sits last and is named "Program 2".
                    p.copy(programs = p.programs + Program(id, "Program $id"))
                }
            },
            enabled = !full,
        ) { Text("Add program") }
        // Shown only while full, explaining why Add is disabled.
        if (full) Text(
            "All ${board.maxPrograms} program slots are used.", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
