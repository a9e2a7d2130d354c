/*
 * Defines the app's color palette, a light and a dark Material 3 color scheme, and a small pill
 * that shows the device connection state. LanlanoTheme picks a scheme from the system dark-mode
 * setting and supplies it to everything composed inside it. ConnChip reads
 * MaterialTheme.colorScheme for three of its colors, so it must be composed inside LanlanoTheme to
 * get these palettes rather than Material's default scheme.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlano.app.device.Conn

// Lanlano palette
val Steel = Color(0xFF3F6FA3)
val SteelDeep = Color(0xFF183B66)
val Sky = Color(0xFF9CC8F2)
val Silver = Color(0xFFB9C9DA)
/**
 * OkGreen and WarnAmber are used directly by ConnChip, so they stay the same in light and dark
 * mode.
 */
val OkGreen = Color(0xFF2E9E6B)
val WarnAmber = Color(0xFFC98A1B)
val HighColor = Color(0xFF39B6FF)

/**
 * Light scheme with Steel as primary; any role not named here keeps lightColorScheme's default
 * value.
 */
private val Light = lightColorScheme(
    primary = Steel, onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E2F3), onPrimaryContainer = Color(0xFF0F2C4D),
    secondary = Color(0xFF64788D), onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE5EE), onSecondaryContainer = Color(0xFF1E2C3A),
    tertiary = Color(0xFF2C7FA8),
    background = Color(0xFFEEF2F7), onBackground = Color(0xFF17202B),
    surface = Color(0xFFFBFCFE), onSurface = Color(0xFF17202B),
    surfaceVariant = Color(0xFFDFE6EE), onSurfaceVariant = Color(0xFF4A5868),
    error = Color(0xFFB3261E), errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF5C1512),
    outline = Color(0xFF8E9BAA), outlineVariant = Color(0xFFC7D1DC),
    surfaceContainer = Color(0xFFF4F7FA), surfaceContainerHigh = Color(0xFFE9EEF4),
    surfaceContainerHighest = Color(0xFFE1E8EF), surfaceContainerLow = Color(0xFFF7F9FC)
)

/**
 * Dark scheme with the same roles as Light, using lighter accents such as Sky over near-black
 * surfaces.
 */
private val Dark = darkColorScheme(
    primary = Sky, onPrimary = Color(0xFF0A2A4B),
    primaryContainer = Color(0xFF23486F), onPrimaryContainer = Color(0xFFD6E7FA),
    secondary = Color(0xFFB4C4D6), onSecondary = Color(0xFF1F2D3B),
    secondaryContainer = Color(0xFF334353), onSecondaryContainer = Color(0xFFD9E3EE),
    tertiary = Color(0xFF8FD0F0),
    background = Color(0xFF0D131A), onBackground = Color(0xFFE2E8EF),
    surface = Color(0xFF131A23), onSurface = Color(0xFFE2E8EF),
    surfaceVariant = Color(0xFF263241), onSurfaceVariant = Color(0xFFB3C0CE),
    error = Color(0xFFF2B8B5), errorContainer = Color(0xFF7A2A26), onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0xFF7C8A99), outlineVariant = Color(0xFF364352),
    surfaceContainer = Color(0xFF18212C), surfaceContainerHigh = Color(0xFF1F2A36),
    surfaceContainerHighest = Color(0xFF273341), surfaceContainerLow = Color(0xFF151C25)
)

@Composable
fun LanlanoTheme(content: @Composable () -> Unit) {
    // The scheme follows only the system setting; isSystemInDarkTheme is read during composition,
    // so a system change swaps Light and Dark on the next recomposition.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}

/** Connectivity chip — "Simulator" / "ESP connected" / "Connecting" / "Not connected" / "Offline" */
@Composable
fun ConnChip(conn: Conn, modifier: Modifier = Modifier) {
    // The when has no else branch, so every Conn case must be handled here; for example, Connected
    // with mock set to true gives "Simulator" in amber.
    val (label, color) = when (conn) {
        is Conn.Connected -> if (conn.mock) "Simulator" to WarnAmber else "ESP connected" to OkGreen
        is Conn.Connecting -> "Connecting" to MaterialTheme.colorScheme.primary
        is Conn.Failed -> "Not connected" to MaterialTheme.colorScheme.error
        Conn.Disconnected -> "Offline" to MaterialTheme.colorScheme.outline
    }
    // The pill fill is the state color at 14% alpha, while the dot and label use it at full
    // strength; a 50 percent corner radius gives fully rounded ends.
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // An 8dp filled circle in the state color acts as the status dot before the label.
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(label, color = color, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}
