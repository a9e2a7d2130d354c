/*
 * New project: an optional name, then one card per catalogue board. Picking a supported board
 * creates the project (a blank name becomes "My project") and hands its id on.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardCatalog

/**
 * Picking a board calls vm.create with the name exactly as typed and passes whatever it returns to
 * onPicked. The back arrow only calls onBack and creates nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogueScreen(vm: AppVm, onBack: () -> Unit, onPicked: (String) -> Unit) {
    // rememberSaveable keeps the typed name across configuration changes. It is not trimmed before
    // it goes to vm.create.
    var name by rememberSaveable { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New project") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field may stay empty, since the name is optional and the choice of board alone
            // creates the project.
            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(),
                label = { Text("Project name (optional)") }, singleLine = true,
            )
            SectionLabel("Pick your board")
            // There is one card per catalogue entry, in catalogue order. A card is clickable only
            // when entry.supported is true, and even then the click does nothing if entry.def is
            // null.
            BoardCatalog.entries.forEach { entry ->
                Card(
                    onClick = { entry.def?.let { onPicked(vm.create(name, it)) } },
                    enabled = entry.supported, modifier = Modifier.fillMaxWidth(),
                ) { CatalogueEntryContent(entry, enabled = entry.supported) }
            }
        }
    }
}
