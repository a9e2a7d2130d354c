/*
 * The Device tab: the connection's state in words, the simulator, and a board over Wi-Fi (host,
 * port and network name saved in the project, the password in the secrets under "ap_<project id>",
 * joining from the app or not). Once connected: disconnect, send the config, stop all programs and
 * change the board's own network name and password.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Project
import com.lanlano.app.device.Conn

/**
 * Some state here is tied to the project, such as the port and the password, and is re-read when
 * project.id changes. The join switch and the fields for the board's new network are not tied to
 * the project.
 */
@Composable
fun DeviceTab(vm: AppVm, project: Project, board: BoardDef) {
    val conn by vm.device.conn.collectAsState()
    // Uses the same key per project as the note in the overview, so the password saved here is the
    // one read back when this project opens again.
    val secretKey = "ap_${project.id}"
    // The port is kept as text so the field can hold input that isn't a number. Keying it on
    // project.id resets it when another project opens.
    var port by rememberSaveable(project.id) { mutableStateOf(project.device.port.toString()) }
    // remember, not rememberSaveable, keeps the password out of saved instance state. After
    // recreation it is read again from the secrets, which receive every edit.
    var pass by remember(project.id) { mutableStateOf(vm.secrets.get(secretKey) ?: "") }
    var join by rememberSaveable { mutableStateOf(false) }
    var newSsid by rememberSaveable { mutableStateOf("") }
    // The state object itself is passed to setWifiWithPass below, not its current text.
    val newPass = remember { mutableStateOf("") }
    // The network name the board last took. It is cleared as soon as either new-network field is
    // edited, so it never describes values that changed after the change was sent.
    var taken by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("Connection")
        // Each connection state shows its own text. Only Failed shows its message in an error
        // card.
        when (val c = conn) {
            Conn.Disconnected -> Text("Not connected.")
            is Conn.Connecting -> Text("Connecting: ${c.what}…")
            is Conn.Failed -> NoteCard(c.message, error = true)
            is Conn.Connected -> Text(
                "Connected to ${c.address}\nFirmware ${c.info.firmware} · board ${c.info.board} · " +
                    "network \"${c.info.ssid}\"",
            )
        }
        // Disconnect, sending the config, stopping programs and changing the board's network all
        // need a live connection.
        if (conn is Conn.Connected) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ vm.device.disconnect() }) { Text("Disconnect") }
                FilledTonalButton({ vm.device.sync(project, board) }) { Text("Send config") }
                Button({ vm.device.act(project, board) { it.stopAll() } }) { Text("Stop all programs") }
            }

            SectionLabel("The board's own network")
            OutlinedTextField(newSsid, { newSsid = it; taken = null }, Modifier.fillMaxWidth(),
                label = { Text("New network name") }, singleLine = true)
            OutlinedTextField(newPass.value, { newPass.value = it; taken = null }, Modifier.fillMaxWidth(),
                label = { Text("New password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            Button({
                // The name is captured at click time, so typing after the click cannot change the
                // name reported in taken.
                val ssid = newSsid
                // taken is set only after setWifiWithPass returns without throwing inside raw's
                // block.
                vm.device.raw { it.setWifiWithPass(ssid, newPass); taken = ssid }
            }) { Text("Change network") }
            taken?.let { Text("The board took the network \"$it\".", color = OkGreen) }
        }

        SectionLabel("Simulator")
        Text("Try the project without a board: a virtual ${board.name} runs it here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The simulator uses this project's board, and stays available whether or not a board is
        // connected.
        OutlinedButton({ vm.device.connectMock(board) }) { Text("Use the simulator") }

        SectionLabel("Board over Wi-Fi")
        // The host and network name are written to the project on every keystroke.
        OutlinedTextField(project.device.host, { h -> vm.update { it.copy(device = it.device.copy(host = h)) } },
            Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
        OutlinedTextField(port, { t ->
            port = t
            // Text that isn't a number stays in the field, but the project keeps its last valid
            // port.
            t.toIntOrNull()?.let { n -> vm.update { it.copy(device = it.device.copy(port = n)) } }
        }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(project.device.ssid, { s -> vm.update { it.copy(device = it.device.copy(ssid = s)) } },
            Modifier.fillMaxWidth(), label = { Text("Network name") }, singleLine = true)
        OutlinedTextField(pass, { pass = it; vm.secrets.put(secretKey, it) }, Modifier.fillMaxWidth(),
            label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The join choice is not saved in the project. It only applies to the next Connect.
            Switch(join, { join = it })
            Spacer(Modifier.width(10.dp))
            Text("Join this network from the app", style = MaterialTheme.typography.bodyMedium)
        }
        Button({
            // Connect uses the port stored in the project, which is the last value that parsed,
            // not necessarily the text on screen. It uses the password as currently typed.
            vm.device.connectWifi(project.device.host, project.device.port, project.device.ssid, pass, join, board)
        }) { Text("Connect") }
    }
}
