/*
 * The USB screen for the open project's board: whether the phone can be a USB host, the plugged
 * devices with their permission, installing the bundled firmware on one of them (boards that have
 * a firmwareAsset) or where else to get it, and a serial monitor. Flashing and the monitor's reads
 * run off the main thread; the screen stays on while a flash runs.
 */
package com.lanlano.app.ui

import android.hardware.usb.UsbDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlano.app.AppVm
import com.lanlano.app.usb.BundledFirmware
import com.lanlano.app.usb.FlashResult
import com.lanlano.app.usb.UsbProbe
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State lives in remember, so it resets when the screen leaves composition. flashLog, progress,
 * baud, monitorLog and monitored are kept as state objects rather than delegated values, because
 * FlashRunner and BaudContent receive them and write into them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsbScreen(vm: AppVm, onBack: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val projects by vm.projects.collectAsState()
    val currentId by vm.currentId.collectAsState()
    // board is null when no project is open, which hides the Install buttons and the whole
    // Firmware section.
    val board = projects.firstOrNull { it.id == currentId }?.let(vm::boardOf)
    // The scan runs once on first composition. After that it reruns only from Scan again or the
    // permission callback, so plugging a device in later needs a rescan.
    var devices by remember { mutableStateOf(UsbProbe.scan(context)) }
    var flashing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<FlashResult?>(null) }
    val flashLog = remember { mutableStateOf("") }
    val progress = remember { mutableFloatStateOf(0f) }
    // The monitor starts at 115200 baud. BaudContent gets this state and can change it, which
    // reopens the monitor.
    val baud = remember { mutableIntStateOf(115200) }
    val monitorLog = remember { mutableStateOf("") }
    // null means the monitor is closed. Setting a device opens it through the LaunchedEffect
    // below.
    val monitored = remember { mutableStateOf<UsbDevice?>(null) }

    // The effect exists only while flashing is true. When the flash ends, it leaves composition
    // and the returned KeepScreenOnDisposable is disposed.
    if (flashing) {
        DisposableEffect(view) {
            view.keepScreenOn = true
            KeepScreenOnDisposable(view)
        }
    }
    // Reopens on another device or baud rate; no device means the monitor is closed.
    LaunchedEffect(monitored.value, baud.intValue) {
        // A null device ends the effect at once, which closes a previous monitor, because the
        // change of key cancelled the earlier collection.
        val device = monitored.value ?: return@LaunchedEffect
        // Each reopen starts with an empty log, so lines from another device or baud rate never
        // mix.
        monitorLog.value = ""
        // If the monitor flow fails, its message is appended as one bracketed line and collection
        // ends. Only a change of device or baud rate starts it again.
        UsbProbe.monitor(context, device, baud.intValue)
            .catch { e -> emit("[${e.message}]\n") }
            .collect { monitorLog.value += it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("USB") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The note only warns. Scanning and the rest of the screen still show.
            if (!UsbProbe.hostSupported(context)) {
                NoteCard("This phone has no USB host (OTG) support, so it cannot talk to a board over USB.", error = true)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Plugged devices", Modifier.weight(1f))
                TextButton(onClick = { devices = UsbProbe.scan(context) }) { Text("Scan again") }
            }
            if (devices.isEmpty()) Text("No USB device found. Plug the board in with an OTG cable.")
            devices.forEach { found ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // A device with no known bridge is listed as "Unknown USB device" but can
                        // still be flashed or monitored.
                        Text(found.bridge ?: "Unknown USB device", style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold)
                        Text(found.idText, style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (found.hasPermission) {
                            Text("Permission granted", color = OkGreen, style = MaterialTheme.typography.labelMedium)
                        } else {
                            // The answer comes back later; a new scan shows it.
                            TextButton(onClick = {
                                UsbProbe.requestPermission(context, found.device) { devices = UsbProbe.scan(context) }
                            }) { Text("Ask permission") }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val asset = board?.firmwareAsset
                            // The monitor and a flash would share the port, so only one runs at a time.
                            if (board != null && asset != null) {
                                // Disabled during a flash and while any monitor is open, on any
                                // device, so the port is never shared.
                                Button(
                                    enabled = !flashing && monitored.value == null,
                                    onClick = {
                                        flashing = true
                                        result = null
                                        flashLog.value = ""
                                        progress.floatValue = 0f
                                        val runner = FlashRunner(asset, context, found.device, board, scope, flashLog, progress)
                                        scope.launch {
                                            // runner.run executes on the IO dispatcher. result and
                                            // flashing are then set back on the scope's context,
                                            // so flashing turns false only after run returns.
                                            result = withContext(Dispatchers.IO) { runner.run() }
                                            flashing = false
                                        }
                                    },
                                ) { Text("Install ${BundledFirmware.VERSION}") }
                            }
                            // Only a flash disables this. Opening the monitor on another device
                            // moves it there, since monitored is a key of the LaunchedEffect.
                            OutlinedButton(enabled = !flashing, onClick = { monitored.value = found.device }) {
                                Text("Open monitor")
                            }
                        }
                    }
                }
            }

            if (board != null) {
                SectionLabel("Firmware")
                // Boards without a bundled firmwareAsset get instructions for the Arduino IDE,
                // using the board's ideBoardName and fqbn.
                if (board.firmwareAsset == null) {
                    Text(
                        "The app cannot install firmware on the ${board.name}. Install it from a computer: " +
                            "in the Arduino IDE pick the board \"${board.ideBoardName}\" (${board.fqbn}).",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Text(
                        "Install puts Lanlano firmware ${BundledFirmware.VERSION} on the ${board.name}. " +
                            "Keep the cable plugged in until it ends.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Progress stays visible after a flash ends, as long as result is not null. A
                    // new Install resets it to 0 first.
                    if (flashing || result != null) {
                        LinearProgressIndicator({ progress.floatValue }, Modifier.fillMaxWidth())
                        // Progress is a fraction from 0 to 1, so 0.457 shows as "46 %".
                        Text("${(progress.floatValue * 100).roundToInt()} %", style = MaterialTheme.typography.labelMedium)
                    }
                    if (flashLog.value.isNotEmpty()) {
                        Text(
                            flashLog.value,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF0E141B)).padding(10.dp),
                            color = Color(0xFFB9D7F2),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp,
                        )
                    }
                    // Verified shows the version and hotspot the board reported, Unconfirmed shows
                    // its boot log, and Failed shows the reason. Before any flash, or while one
                    // runs, result is null and nothing shows.
                    when (val r = result) {
                        is FlashResult.Verified -> Text(
                            "Installed: Lanlano firmware ${r.version} is running. " +
                                "Its hotspot: ${r.hotspot ?: "not reported"}",
                            color = OkGreen,
                        )
                        is FlashResult.Unconfirmed -> NoteCard(
                            "Written, but the board did not confirm the new firmware. It printed:\n${r.bootLog}",
                        )
                        is FlashResult.Failed -> NoteCard("Install failed: ${r.reason}", error = true)
                        null -> {}
                    }
                }
            }

            SectionLabel("Serial monitor")
            // BaudContent is called with the three monitor states, and the value it returns is
            // invoked right here.
            BaudContent(baud, monitorLog, monitored)()
            if (monitored.value != null) {
                // Setting monitored to null cancels the LaunchedEffect's collection through its
                // key, and the log is cleared along with it.
                OutlinedButton(onClick = { monitored.value = null; monitorLog.value = "" }) { Text("Close monitor") }
            }
        }
    }
}
