/*
 * Draws a circuit board and its pins on a Canvas, where every shape is laid out in millimetres and
 * converted to pixels by multiplying by the scale from scale() and adding the origin from
 * origin(). Zoom, pan and the measured box size live in remembered state holders that the gesture
 * handlers, the buttons and each draw pass all read and write. Taps go through the same scale and
 * origin in reverse, so hit testing lines up with the pins as drawn. The selected pin is never
 * stored here: it comes in as selected, and taps report changes through onSelect.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Face
import com.lanlano.app.core.PinDef
import com.lanlano.app.core.PinMode
import kotlin.math.hypot
import kotlin.math.max

/**
 * Pannable/zoomable board explorer. Pinch to zoom, drag to pan, tap to select
 * the nearest pin within reach (or clear the selection). Buttons zoom in, zoom
 * out and reset. Double-tap resets.
 */
@Composable
fun BoardExplorer(
    board: BoardDef,
    face: Face,
    selected: Int?,
    modeOf: (Int) -> PinMode,
    live: DeviceState?,
    onSelect: (PinDef?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The holder is kept next to its delegate so scale() and zoomBy() can be given the same state
    // object and read or write the current zoom.
    val zoomState = remember { mutableFloatStateOf(1f) }
    var zoom by zoomState
    val panState = remember { mutableStateOf(Offset.Zero) }
    var pan by panState
    // Pixel size of the outer Box, refreshed by onSizeChanged, so the zoom buttons have a size to
    // work with even though they sit outside the Canvas.
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var box by boxState
    val measurer = rememberTextMeasurer()

    Box(
        modifier
            .clipToBounds()
            .onSizeChanged { box = it },
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(board) {
                    // Zoom is clamped to 1 to 6. For example, at zoom 1 with pan zero and the
                    // centroid 100 px right of centre, zooming to 2 gives pan (0 - 100) * 2 + 100
                    // = -100, so the content point 100 px from centre stays put.
                    detectTransformGestures { centroid, panChange, zoomChange, _ ->
                        val newZoom = (zoom * zoomChange).coerceIn(1f, 6f)
                        // Keep the point under the gesture centroid fixed while zooming.
                        val c = centroid - Offset(size.width / 2f, size.height / 2f)
                        pan = (pan - c) * (newZoom / zoom) + c + panChange
                        zoom = newZoom
                        // Clamping comes after zoom is updated, so scale() reads the new zoom from
                        // zoomState.
                        pan = clampPan(
                            board,
                            pan,
                            scale(board, zoomState, size.width.toFloat(), size.height.toFloat()),
                        )
                    }
                }
                .pointerInput(board, face) {
                    // A double tap resets the view the same way the reset button does.
                    detectTapGestures(
                        onDoubleTap = { zoom = 1f; pan = Offset.Zero },
                        onTap = { pos ->
                            val s = scale(board, zoomState, size.width.toFloat(), size.height.toFloat())
                            val o = origin(board, panState, size.width.toFloat(), size.height.toFloat(), s)
                            val mm = (pos - o) / s
                            val reach = max(1.3f, 22.dp.toPx() / s)
                            val hit = board.pins
                                .map { it to hypot(board.xOn(face, it.xMm) - mm.x, it.yMm - mm.y) }
                                .filter { it.second <= reach }
                                .minByOrNull { it.second }?.first
                            onSelect(hit)
                        },
                    )
                },
        ) {
            // Recomputed on every draw from the same helpers the tap handler uses.
            val s = scale(board, zoomState, size.width, size.height)
            val o = origin(board, panState, size.width, size.height, s)

            centered(2.5f) {
                drawRoundRect(
                    color = puertoBoardColor(),
                    topLeft = o + OffsetF(2f, 2f) * s,
                    size = SizeF(board.widthMm - 4f, board.heightMm - 4f) * s,
                    cornerRadius = CornerRadius(7f * s),
                )
                // The dark block is 23 mm tall and centred vertically, starting 2.6 mm inside the
                // 2 mm board inset and narrowed by 5.2 mm, which is 2.6 mm on each side.
                drawRoundRect(
                    color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.78f),
                    topLeft = o + OffsetF(2f + 2.6f, (board.heightMm - 23f) / 2f) * s,
                    size = SizeF(board.mcu.usableWidthMm - 5.2f, 23f) * s,
                    cornerRadius = CornerRadius(3f * s),
                )
                drawCircle(
                    Color(0xFFC9CFD6),
                    2.4f * s,
                    o + OffsetF(board.widthMm / 2f, 23f / 2f) * s,
                )
            }

            board.pins.forEachIndexed { i, pin ->
                val x = board.xOn(face, pin.xMm)
                val y = pin.yMm
                // Pins whose face-mapped x falls more than 7 mm outside the board are skipped
                // entirely.
                if (x < -7f || x > board.widthMm + 7f) return@forEachIndexed
                val pt = OffsetF(x, y) * s + o
                // On boards whose id contains "mega", leg lengths alternate by index between 6 and
                // 8.6 mm. All other boards use 8 mm, and the leg is drawn downward from the pad
                // centre.
                val stagger = if (board.id.contains("mega")) (6f + (i % 2) * 2.6f) * s else 8f * s
                centered(2.5f) { drawLine(pinMetalColor(), pt, Offset(pt.x, pt.y + stagger), 2f * s) }
                // Pads are matched to the selection and to modes by pin number, not by list index.
                // The live flag only says whether any device state is present.
                drawPinPad(
                    center = pt,
                    radius = 2.5f * s,
                    label = pin.name,
                    mode = modeOf(pin.pin),
                    selected = selected == pin.pin,
                    live = live != null,
                    s = s,
                    measurer = measurer,
                )
            }
        }

        Column(
            Modifier.align(Alignment.CenterEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Zoom in and zoom out pass reciprocal factors, 1.5 and 1/1.5.
            FilledTonalIconButton(onClick = { zoomBy(boxState, zoomState, panState, board, 1.5f) }) { Icon(Icons.Rounded.ZoomIn, null) }
            FilledTonalIconButton(onClick = { zoomBy(boxState, zoomState, panState, board, 1f / 1.5f) }) { Icon(Icons.Rounded.ZoomOut, null) }
            FilledTonalIconButton(onClick = { zoom = 1f; pan = Offset.Zero }) { Icon(Icons.Rounded.CenterFocusStrong, null) }
        }
        // The percentage is truncated, so a zoom of 1.999 shows as 199%.
        Text(
            "${(zoom * 100).toInt()}%",
            modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
