/*
 * Renders a serial monitor panel: two buttons pick the baud rate by writing the shared baud state,
 * and a monospace box shows the collected log text or a status hint. The caller owns all three
 * states. Only the baud buttons write to one of them. Reading them inside invoke makes Compose
 * redraw the panel when log, baud or monitored change.
 */
package com.lanlano.app.ui

import android.hardware.usb.UsbDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BaudContent(
    private val baud: MutableIntState,
    private val log: MutableState<String>,
    private val monitored: MutableState<UsbDevice?>
) {

    @Composable
    operator fun invoke() {

        Text(
            "Shows what the board prints. Lanlano firmware prints its version " +
                "and hotspot name at 115200 baud when it starts. The ESP8266 " +
                "boot ROM speaks at 74880.",
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The selected baud rate is shown as a filled button.
            listOf(115200, 74880).forEach { b ->
                if (baud.intValue == b) {
                    // The selected rate's button does nothing when clicked, so the state is not
                    // written again.
                    FilledTonalButton(onClick = {}) { BaudFilledLabel(b) }
                } else {
                    // For example, tapping 74880 sets baud to 74880. On the next redraw that
                    // button is filled and 115200 is outlined.
                    OutlinedButton(onClick = { baud.intValue = b }) { BaudOutlinedLabel(b) }
                }
            }
        }
        // An empty log is replaced by a hint. If no device is monitored, the box says the monitor
        // is closed. Otherwise it asks for a reset, because the text above says the board prints
        // at start.
        val text =
            log.value.ifEmpty {
                if (monitored.value == null) "Monitor is closed."
                else "Waiting for data. Press the board's reset button."
            }
        // heightIn keeps the box at least 120 dp tall even for a one-line hint. clip comes before
        // background so the fill gets the rounded corners, and padding comes last so it insets the
        // text inside the fill.
        Text(
            text,
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0E141B))
                    .padding(10.dp),
            color = Color(0xFFB9D7F2),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp
        )
    }
}

/** A baud button's text: its rate. */
@Composable
private fun BaudFilledLabel(baud: Int) = Text("$baud")

@Composable
private fun BaudOutlinedLabel(baud: Int) = Text("$baud")
