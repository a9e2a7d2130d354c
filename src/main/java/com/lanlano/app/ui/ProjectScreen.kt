/*
 * The open project: a top bar with back, the project's name, the connection chip and the USB
 * screen, the device's notice (dismissable), and the Board, Programs, Controls and Device tabs.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm

/**
 * The open project is found by matching vm.currentId against vm.projects on each recomposition.
 * Its board comes from vm.boardOf, and every tab receives the same project and board.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(vm: AppVm, onBack: () -> Unit, onEditProgram: (Int) -> Unit, onUsb: () -> Unit) {
    val projects by vm.projects.collectAsState()
    val currentId by vm.currentId.collectAsState()
    val conn by vm.device.conn.collectAsState()
    val notice by vm.device.notice.collectAsState()
    // project is null when no project has the current id. board is null if boardOf finds no board
    // for it. Either case leads to the message below.
    val project = projects.firstOrNull { it.id == currentId }
    val board = project?.let { vm.boardOf(it) }
    // rememberSaveable keeps the chosen tab across configuration changes. It starts at Board (0).
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(project?.name ?: "") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    ConnChip(conn)
                    IconButton(onUsb) { Icon(Icons.Filled.Usb, "USB") }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // return@Column leaves only the column's content, so the top bar still shows, with an
            // empty title when project is null.
            if (project == null || board == null) {
                Text("No project is open.", Modifier.padding(16.dp))
                return@Column
            }
            // The notice row shows only while the device holds a non-null notice.
            notice?.let {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    NoteCard(it, error = true, modifier = Modifier.weight(1f))
                    // Dismissing writes null straight into the device's notice state, which
                    // removes this row on the next recomposition.
                    IconButton({ vm.device.notice.value = null }) { Icon(Icons.Filled.Close, "Dismiss") }
                }
            }
            // The order of these titles must match the indexes in the when below: 0 Board, 1
            // Programs, 2 Controls, 3 Device.
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
                listOf("Board", "Programs", "Controls", "Device").forEachIndexed { i, title ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                }
            }
            // else takes index 3 and any other value, so an unexpected index shows the Device tab.
            when (tab) {
                0 -> BoardTab(vm, project, board)
                1 -> ProgramsTab(vm, project, board, onEditProgram)
                2 -> ControlsTab(vm, project, board)
                else -> DeviceTab(vm, project, board)
            }
        }
    }
}
