/*
 * The start screen: the saved projects, newest first, each opened by a tap and deleted with its
 * bin button, and a New button that leads to the board catalogue.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm

/**
 * Projects are shown in the order vm.projects holds them. Taps report the project's id to
 * onOpenProject, and New only calls onNewProject.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(vm: AppVm, onOpenProject: (String) -> Unit, onNewProject: () -> Unit) {
    val projects by vm.projects.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("Lanlano projects") }) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNewProject, icon = { Icon(Icons.Filled.Add, null) }, text = { Text("New") },
            )
        },
    ) { pad ->
        if (projects.isEmpty()) {
            // Shown instead of the list while vm.projects is empty.
            Text(
                "No projects yet. Tap New and pick your board.", Modifier.padding(pad).padding(16.dp),
                style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else LazyColumn(Modifier.padding(pad)) {
            // Keying rows by project id lets each row keep its item state when another project is
            // deleted. A row shows the board's name, or the raw boardId when boardOf finds no
            // board. Its bin calls vm.delete at once, without asking.
            items(projects, key = { it.id }) { p ->
                ListItem(
                    headlineContent = { Text(p.name) },
                    supportingContent = { Text(vm.boardOf(p)?.name ?: p.boardId) },
                    trailingContent = {
                        IconButton({ vm.delete(p.id) }) { Icon(Icons.Filled.Delete, "Delete ${p.name}") }
                    },
                    modifier = Modifier.clickable { onOpenProject(p.id) },
                )
            }
        }
    }
}
