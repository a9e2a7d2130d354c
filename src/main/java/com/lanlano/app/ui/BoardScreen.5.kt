/*
 * Lays out the board tab as a vertical stack: a side toggle, the board explorer, and a scrollable
 * panel below it. Side and selection are local saveable state. Tapping a pad in the explorer
 * stores that pin's index. The index is resolved back to a pin on each recomposition and chooses
 * between the hint panel and the pin detail panel. Live device values are collected once here and
 * passed to both the explorer and the detail panel.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Face
import com.lanlano.app.core.Project
import androidx.compose.runtime.collectAsState

// Board tab: the component/bottom side toggle, the pin explorer, and either
// the hint text or the details panel for the selected pin.
@Composable
fun BoardTab(vm: AppVm, project: Project, board: BoardDef) {
    // The side is not keyed on the board, so the chosen side stays the same when the board
    // changes. It is restored after configuration changes.
    var face by rememberSaveable { mutableStateOf(Face.FRONT) }
    // The selection is stored as an index into board.pins so it can be saved as an Int. Keying on
    // board.id resets it to null when a different board is shown.
    var selected by rememberSaveable(board.id) { mutableStateOf<Int?>(null) }
    // Each new value emitted by live triggers recomposition, so the explorer and the detail panel
    // update together.
    val live by vm.device.live.collectAsState()
    // getOrNull turns a stale or out-of-range index into null, which shows the hint instead of
    // failing.
    val pin = selected?.let { board.pins.getOrNull(it) }

    Column(Modifier.fillMaxSize()) {
        // Component/bottom side toggle.
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(start = 12.dp, end = 12.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // itemShape(index, count) gives the left item and the right item their rounded outer
            // corners out of 2 segments.
            SingleChoiceSegmentedButtonRow {
                SegmentedButton(face == Face.FRONT, { face = Face.FRONT },
                    shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text("Component side") }
                SegmentedButton(face == Face.BACK, { face = Face.BACK },
                    shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text("Bottom side") }
            }
            // The weighted spacer takes all free width, which pushes the side label to the far end
            // of the row.
            Spacer(Modifier.weight(1f))
            Text(
                if (face == Face.FRONT) "Component side" else "Bottom side (mirrored)",
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The pannable/zoomable artwork.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(if (pin == null) 1.5f else 0.85f)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
        ) {
            // The box weight is set against the detail column's weight of 1. With no pin, the
            // explorer gets 1.5 / 2.5 = 60% of the height. With a pin selected, it gets 0.85 /
            // 1.85 ≈ 46%, which leaves more room for details. A null tap clears the selection. A
            // pad missing from board.pins gives indexOf -1, which takeIf maps to null. Equal
            // duplicates resolve to the first match.
            BoardExplorer(
                board = board,
                face = face,
                selectedPadId = selected,
                modeOf = project::modeOf,
                live = live,
                onPadTap = { p -> selected = p?.let { board.pins.indexOf(it).takeIf { i -> i >= 0 } } },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Hint, or the detail panel for the tapped pin.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            if (pin == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.TouchApp, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Text("Tap a pin to see what it can do", style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(4.dp))
                Text("Pinch to zoom, drag to move, double-tap to reset.",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(14.dp))
                SectionLabel("${board.name} · ${board.chip}")
                Spacer(Modifier.height(6.dp))
                // Each note becomes one bullet line. An empty list adds nothing below the label.
                board.notes.forEach { n ->
                    Text("•  $n", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 3.dp))
                }
            } else {
                // Keying on the index drops PinPanel's remembered state when the selection
                // changes, so state from one pin never carries over to another.
                key(selected) {
                    PinPanel(vm, project, board, pin, live)
                }
            }
        }
    }
}
