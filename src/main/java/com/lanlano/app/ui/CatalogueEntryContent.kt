/*
 * Draws the body of one catalogue card: a fixed-size thumbnail slot on the left, then a text
 * column with the entry's name, its chip text and a one-line status. The single enabled flag
 * drives both the name colour and which status line appears. Because it extends ColumnScope, it
 * can only be called from inside a Column, such as a card's content block.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeveloperBoard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlano.app.core.CatalogEntry

/** Card content for one catalogue entry. Disabled entries show a greyed-out
 *  name and a "planned" label instead of the supported badge. */
@Composable
internal fun ColumnScope.CatalogueEntryContent(entry: CatalogEntry, enabled: Boolean) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The real board artwork when the entry has a definition; a generic
        // chip silhouette for entries without one.
        Box(Modifier.width(54.dp).height(72.dp), contentAlignment = Alignment.Center) {
            // The elvis branch runs only when def is null: when def is present, let returns
            // BoardThumb's Unit result, which is non-null, so the fallback icon is not drawn.
            entry.def?.let { BoardThumb(it) } ?: Icon(
                Icons.Filled.DeveloperBoard, contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
        }
        Spacer(Modifier.width(16.dp))
        // Weight 1f gives this column all width left after the 54dp slot and 16dp spacer, so long
        // names wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                entry.name, style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (enabled) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The chip text is always shown in the muted variant colour, whatever the enabled
            // state.
            Text(
                entry.chip, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (enabled) {
                    // The description is null because the "Supported" text beside it already
                    // carries the meaning for screen readers.
                    Icon(Icons.Filled.CheckCircle, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = OkGreen)
                    Spacer(Modifier.width(4.dp))
                    Text("Supported", color = OkGreen, style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold)
                } else {
                    // Uses the outline colour, the same tint as the fallback chip icon.
                    Text("Planned, not available yet",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
