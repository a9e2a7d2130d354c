/*
 * Shared form pieces for the UI layer, built on Material 3 Compose. NoteCard draws a tinted
 * warning or error box, and PinChooser shows one when it has no pins to offer. DurationField holds
 * its own text and unit state in remember. After every edit or unit switch it reports a parsed
 * millisecond value, or null, to its caller.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Limits
import kotlin.math.roundToLong

/**
 * Shows the text uppercased in the muted labelMedium style and passes the caller's modifier
 * through unchanged.
 */
@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun NoteCard(text: String, error: Boolean = false, modifier: Modifier = Modifier) {
    // One tint drives the whole card: the icon color and, at 12% alpha, the background, so error
    // and warning cards differ only by color and icon.
    val tint = if (error) MaterialTheme.colorScheme.error else WarnAmber
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = tint.copy(alpha = 0.12f),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative, so it has no content description and accessibility services
            // read only the message text.
            Icon(
                if (error) Icons.Filled.ErrorOutline else Icons.Filled.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Duration field: a number box plus an ms/seconds segmented toggle.
 * Reports the value in ms via [onValue], or null while the input is invalid (valid range 1..3,600,000 ms).
 */
@Composable
internal fun DurationField(
    initialMs: Long,
    onValue: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Duration",
) {
    // Start in seconds when the value is a clean multiple of 100 ms and >= 1 s.
    var seconds by remember { mutableStateOf(initialMs >= 1000 && initialMs % 100L == 0L) }
    // The initial text follows the chosen unit, so the field opens showing the same value it was
    // given in a readable form.
    var text by remember {
        mutableStateOf(
            if (seconds) {
                // For example, 1500 ms gives 1.5 and shows "1.5", while 2000 ms gives 2.0 and
                // shows "2" without a trailing ".0".
                val s = initialMs / 1000.0
                if (s % 1.0 == 0.0) "${s.toLong()}" else "$s"
            } else {
                "$initialMs"
            },
        )
    }
    // Both commas and dots are accepted as the decimal separator, and surrounding spaces are
    // ignored; any text that is not a number, "NaN" included, yields null.
    fun parse(t: String, sec: Boolean): Long? {
        val n = t.trim().replace(',', '.').toDoubleOrNull()?.takeUnless { it.isNaN() } ?: return null
        // Seconds are rounded to whole ms: "1,25" gives 1250, but "0.0004" rounds to 0, which
        // fails the range check and gives null.
        val ms = if (sec) (n * 1000).roundToLong() else {
            // In ms mode a fraction is rejected ("2.5" gives null), yet "12.0" is accepted as 12
            // because its remainder is zero.
            if (n % 1.0 != 0.0) return null
            n.toLong()
        }
        return if (ms in Limits.MIN_WAIT_MS..Limits.MAX_WAIT_MS) ms else null
    }

    Row(modifier, verticalAlignment = Alignment.Top) {
        // Input is cut to 9 characters before parsing, and the parse reads the text just assigned.
        // The error flag and the hint parse the current text again on every recomposition.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it.take(9)
                onValue(parse(text, seconds))
            },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true,
            isError = parse(text, seconds) == null,
            supportingText = {
                if (parse(text, seconds) == null) {
                    Text(
                        if (seconds) {
                            "Enter 0.001 to 3600 seconds"
                        } else {
                            "Enter 1 to 3,600,000 ms (whole number)"
                        },
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.width(10.dp))
        SingleChoiceSegmentedButtonRow(Modifier.padding(top = 8.dp)) {
            // Switching unit leaves the text unchanged and reinterprets it, so "1500" becomes
            // 1,500,000 ms in seconds mode; the new value is reported at once.
            SegmentedButton(
                selected = !seconds, onClick = { seconds = false; onValue(parse(text, seconds)) },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                icon = {},
            ) { Text("ms") }
            SegmentedButton(
                selected = seconds, onClick = { seconds = true; onValue(parse(text, seconds)) },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                icon = {},
            ) { Text("s") }
        }
    }
}

/** Single-choice row of pin chips; shows [emptyHint] when there are no candidates. */
@Composable
internal fun PinChooser(
    board: BoardDef,
    candidates: List<Int>,
    selected: Int,
    emptyHint: String,
    onSelect: (Int) -> Unit,
) {
    // With no candidates, only the hint card is shown, in warning style, and no chips are drawn.
    if (candidates.isEmpty()) {
        NoteCard(emptyHint)
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The caller owns the selection: a chip looks selected only when its gpio equals selected,
        // and a click just reports that gpio through onSelect.
        candidates.forEach { gpio ->
            FilterChip(
                selected = selected == gpio,
                onClick = { onSelect(gpio) },
                label = { chipLabel(board, gpio) },
            )
        }
    }
}

/** A pin chip's text: the pin's readable name, e.g. "D1 (GPIO5)". */
@Composable
private fun chipLabel(board: BoardDef, gpio: Int) = Text(board.gpioName(gpio))
