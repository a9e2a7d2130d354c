/*
 * Renders a board definition onto a Compose canvas: board millimetres are multiplied by the scale
 * `s` and added to an origin to get pixels. `drawBoard` paints in a fixed order so later layers
 * cover earlier ones: first the card's shadow, gradient body and outline, then each part on the
 * face being drawn, then every header pin whatever the face. Each pad gets its ring colour from
 * `modeColor`, using the caller's `modeOf` lookup. Its centre dot comes from the live pin values,
 * and all text is skipped when no `TextMeasurer` is given.
 *
 * Draws a board in millimetre units onto a Compose canvas: every board point becomes an origin
 * plus a scale times its mm coordinates, pins on the back face are mirrored, and labels are
 * centred text. BoardThumb sizes and centres the board, then hands the work to drawBoard.
 *
 * Draws a circuit board and its pins on a Canvas, where every shape is laid out in millimetres and
 * converted to pixels by multiplying by the scale from scale() and adding the origin from
 * origin(). Zoom, pan and the measured box size live in remembered state holders that the gesture
 * handlers, the buttons and each draw pass all read and write. Taps go through the same scale and
 * origin in reverse, so hit testing lines up with the pins as drawn. The selected pin is never
 * stored here: it comes in as selected, and taps report changes through onSelect.
 *
 * Lays out the board tab as a vertical stack: a side toggle, the board explorer, and a scrollable
 * panel below it. Side and selection are local saveable state. Tapping a pad in the explorer
 * stores that pin's index. The index is resolved back to a pin on each recomposition and chooses
 * between the hint panel and the pin detail panel. Live device values are collected once here and
 * passed to both the explorer and the detail panel.
 *
 * Private helpers behind the board screen's pin controls, plus two small label composables. Each
 * slider callback first writes the new value into its Compose state and then sends it, as an Int,
 * to the mock device core if one exists, so the UI moves even when no mock is attached.
 * Projects.createTimedPulse builds a three-step program from the pin and the duration in ms and
 * gives back the new project with the program's name.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Face
import com.lanlano.app.core.Limits
import com.lanlano.app.core.Op
import com.lanlano.app.core.PartShape
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinDef
import com.lanlano.app.core.PinKind
import com.lanlano.app.core.PinMode
import com.lanlano.app.core.Program
import com.lanlano.app.core.Project
import com.lanlano.app.core.Step
import com.lanlano.app.core.Validation
import com.lanlano.app.core.formatDuration
import com.lanlano.app.device.Conn
import com.lanlano.app.newId
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shared by the antenna trace and the pad fill, so both use the same gold.
 */
private val PadGold = Color(0xFFDDB85C)

/**
 * Gives the ring colour for a pin mode. `drawBoard` never draws a ring for UNUSED, so its
 * Transparent entry is only reached by other callers, and any mode not listed falls back to
 * OkGreen.
 */
fun modeColor(mode: PinMode): Color = when (mode) {
    PinMode.OUTPUT -> HighColor
    PinMode.PWM -> WarnAmber
    PinMode.UNUSED -> Color.Transparent
    else -> OkGreen
}

// Draws a BOARD (PCB + parts + header pads + labels) in board mm → canvas px.
private fun DrawScope.drawBoard(
    board: BoardDef, face: Face, origin: Offset, s: Float, measurer: TextMeasurer?,
    selected: Int?, modeOf: (Int) -> PinMode?, live: DeviceState?,
) {
    val w = board.widthMm; val h = board.heightMm
    // Maps a board-mm point to canvas px. With origin (10,20) and s = 4, the point (5,3) mm lands
    // at (30,32) px.
    fun at(x: Float, y: Float) = Offset(origin.x + x * s, origin.y + y * s)
    // Parts on the back face are mirrored horizontally.
    fun partPos(x: Float, y: Float, pw: Float) =
        at(if (face == Face.FRONT) x else w - x - pw, y)
    // Text centred on a point, its height given in board mm.
    fun label(text: String, center: Offset, heightMm: Float, color: Color) {
        // Without a measurer no layout can be made, so the label is simply left out.
        if (measurer == null) return
        // Font size is heightMm times s converted to sp, so the text grows and shrinks with the
        // board scale.
        val layout = measurer.measure(
            text,
            TextStyle(color = color, fontSize = (heightMm * s).toSp(), fontWeight = FontWeight.Bold)
        )
        drawText(
            layout,
            topLeft = Offset(center.x - layout.size.width / 2f, center.y - layout.size.height / 2f)
        )
    }

    // Whole PCB card: shadow, gradient body and a thin light outline.
    val cardGrad = Brush.linearGradient(listOf(Color(board.pcbTop), Color(board.pcbBottom)),
        start = origin, end = at(w, h))

    // The shadow goes first, shifted 0.5 mm right and 0.8 mm down through `at`, so the body drawn
    // next hides all of it except a lower-right rim.
    drawRoundRect(Color(0x40000000), at(.5f, .8f), Size(w * s, h * s), CornerRadius(1.8f * s))
    drawRoundRect(cardGrad, origin, Size(w * s, h * s), CornerRadius(1.8f * s))
    // The outline is drawn after the body so the 0.15 mm stroke stays visible on top of the
    // gradient.
    drawRoundRect(Color(0x33FFFFFF), origin, Size(w * s, h * s), CornerRadius(1.8f * s),
        style = Stroke(0.15f * s))


    // Parts — each shape renders differently; only those on the face being drawn.
    for (p in board.parts.filter { it.face == face }) {
        // `partPos` mirrors the part's left edge, not its centre. On a 50 mm board, a 10 mm part
        // at x = 5 starts at x = 35 on the back face, so it covers the mirrored span 35–45.
        val pos = partPos(p.x, p.y, p.w); val sz = Size(p.w * s, p.h * s)
        val partCenter = pos + Offset(sz.width / 2f, sz.height / 2f)

        when (p.shape) {
            PartShape.MODULE -> drawRoundRect(Color(0xFF0F2136), pos,
                sz, CornerRadius(0.4f * s))

            PartShape.ANTENNA -> {
                // Meander trace drawn as a zig-zag path.
                val path = Path()
                // The width is split into six steps, and even steps sit on the top edge while odd
                // steps sit at 55% of the height. A 12 px wide antenna therefore gets 2 px runs
                // between the two levels before the path drops to the bottom-right corner.
                val step = sz.width / 6f
                path.moveTo(pos.x, pos.y + sz.height)
                for (i in 0 until 6) {
                    val x0 = pos.x + i * step
                    val yy = if (i % 2 == 0) pos.y else pos.y + sz.height * 0.55f
                    path.lineTo(x0, yy); path.lineTo(x0 + step, yy)
                }
                path.lineTo(pos.x + sz.width, pos.y + sz.height)
                drawPath(path, PadGold, style = Stroke(0.45f * s))
            }

            PartShape.SHIELD -> {

                drawRoundRect(
                    Brush.linearGradient(listOf(Color(0xFFF2F5F8), Color(0xFFAEBBC8)), pos, pos + Offset(
                        sz.width,
                        sz.height
                    )),
                    pos, sz, CornerRadius(0.5f * s)
                ); drawRoundRect(Color(0x55000000), pos, sz, CornerRadius(0.5f * s), style = Stroke(0.12f * s))
                label(p.label, partCenter, 1.5f, Color(0xFF44505C))
            }
            PartShape.USB -> {
                drawRoundRect(
                    Brush.verticalGradient(
                        listOf(Color(0xFFE8ECF0), Color(0xFF9EABB8)),
                        startY = pos.y, endY = pos.y + sz.height
                    ),
                    pos, sz, CornerRadius(0.5f * s)
                )
                // The dark opening is inset 12% on each side (76% wide) and sits low in the body,
                // which leaves the upper part free for the label centred at 32% of the height.
                drawRoundRect(
                    Color(0xFF39434E), pos + Offset(
                        sz.width * 0.12f, sz.height * 0.62f
                    ), Size(sz.width * 0.76f, sz.height * 0.26f), CornerRadius(0.2f * s)
                )
                label(
                    p.label,
                    pos + Offset(sz.width / 2f, sz.height * 0.32f),
                    1.1f,
                    Color(0xFF44505C)
                )
            }

            PartShape.CHIP -> {

                // Dark body with legs above and below, and its label.
                for (i in 0 until 6) {
                    // Legs are centred in six equal slots, so leg 0 sits at 1/12 of the width.
                    // Each leg runs 0.7 mm past the top and bottom, and the body drawn afterwards
                    // covers the middle, so only the ends show.
                    val xx = pos.x + sz.width * (i + 0.5f) / 6f
                    drawLine(
                        Color(0xFFC9D2DB), Offset(
                            xx, pos.y - .7f * s
                        ), Offset(xx, pos.y + sz.height + .7f * s), strokeWidth = 0.35f * s
                    )
                }
                drawRoundRect(Color(0xFF14181D), pos, sz, CornerRadius(0.25f * s))
                label(p.label, partCenter, 1.1f, Color(0xFFB6C0CA))
            }



            PartShape.BUTTON -> {



                // Push-button: light frame + dark circular actuator.
                drawRoundRect(Color(0xFFC3CCD5), pos, sz, CornerRadius(0.4f * s))
                // The radius is 30% of the shorter side, so the actuator always fits inside the
                // frame whatever the part's aspect ratio.
                drawCircle(Color(0xFF20262D), minOf(sz.width, sz.height) * 0.30f, partCenter)
            }

            PartShape.SMALL -> {


                // Small SMD part: flat body, no label.
                drawRoundRect(Color(0xFFBFA77A), pos, sz, CornerRadius(0.2f * s))
            }
            PartShape.LED -> {






                // Status LED.
                drawRoundRect(Color(0xFFF5C542), pos, sz, CornerRadius(0.2f * s))
            }


        }
    }

    // Header pads: selection halo, mode ring, gold pad, live dot and label.
    for ((index, pin) in board.pins.withIndex()) {
        // Pins are not filtered by face, so every pin is drawn on both sides; only its x position
        // comes from `board.xOn` for the current face.
        val x = board.xOn(face, pin.xMm)
        val c = at(x, pin.yMm)
        // A pin without a gpio, or one whose gpio `modeOf` maps to null, is treated as UNUSED.
        val mode = pin.gpio?.let(modeOf) ?: PinMode.UNUSED
        // Selection matches the pin's position in `board.pins`, not its gpio number.
        val isSelected = selected != null && index == selected
        // Halo around the selected pad.
        if (isSelected) {
            // The radii nest as halo 2.1, outline 1.55, mode ring 1.32, pad 1.0 and dot 0.5 mm, so
            // each layer stays visible around the one drawn over it.
            drawCircle(Color.White.copy(alpha = 0.28f), s * 2.1f, c)
        }
        // Ring in the mode colour behind the gold; UNUSED pads stay plain gold.
        if (mode != PinMode.UNUSED) drawCircle(modeColor(mode), s * 1.32f, c)
        drawCircle(PadGold, s * 1.0f, c)

        // The value falls back to 0 when there is no gpio, no live state or no entry for that
        // gpio. Any positive value lights the dot.
        val lit = pin.gpio?.let { live?.pins?.get(it)?.value } ?: 0
        drawCircle(if (lit > 0) Color(0xFFB8F1FF) else Color(0xFF1B2733), s * 0.5f, c)
        // Outline ring on the selected pad.
        if (isSelected) {
            drawCircle(Color.White, s * 1.55f, c, style = Stroke(s * 0.3f))
        }

        // Label beside the pad, pointing away from the nearest board edge:
        // rotated when a top/bottom edge is closer, horizontal otherwise.
        if (measurer != null) {
            val layout = measurer.measure(
                pin.label,
                TextStyle(
                    color = Color(0xFFEFF5FB),
                    fontSize = (1.05f * s).toSp(),
                    fontWeight = FontWeight.Bold
                )
            )
            // These are the distances to the nearest horizontal and vertical edge, in mm. A pin at
            // (2,30) on a 50×60 board has edgeX 2 and edgeY 30, so it takes a horizontal label; a
            // tie also goes horizontal.
            val edgeY = minOf(pin.yMm, h - pin.yMm)
            val edgeX = minOf(x, w - x)
            if (edgeY < edgeX) {
                val down = pin.yMm < h / 2
                // The rotation pivots on the pad centre, so the 1.6 mm x offset in the rotated
                // frame points downward at 90° for top-half pins and upward at −90° for
                // bottom-half pins, always toward the board's interior.
                rotate(if (down) 90f else -90f, c) {
                    drawText(
                        layout,
                        topLeft = Offset(c.x + 1.6f * s, c.y - layout.size.height / 2f)
                    )
                }
            } else {
                val leftSide = x < w / 2
                // Left-half pins get text starting 1.6 mm right of the pad, while right-half pins
                // get text ending 1.6 mm left of it, keeping labels on the board.
                val tx = if (leftSide) c.x + s * 1.6f
                    else c.x - s * 1.6f - layout.size.width
                drawText(layout, topLeft = Offset(tx, c.y - layout.size.height / 2f))
            }
        }
    }
}

/** Posición en pantalla de un punto del tablero dado en mm */
private fun DrawScope.drawAt(origin: Offset, s: Float, x: Float, y: Float): Offset =
    origin + Offset(x * s, y * s)

/** Como drawAt, pero en el reverso la pieza se refleja horizontalmente */
private fun DrawScope.drawPinPos(
    face: Face,
    w: Float,
    origin: Offset,
    s: Float,
    x: Float,
    y: Float,
    pw: Float,
): Offset {
    // On the back face x is measured from the right edge, minus the pin width. For example, w=50,
    // x=10 and pw=5 give 35, so the span 10..15 mirrors to 35..40.
    val xf = if (face == Face.FRONT) x else (w - x - pw)
    return drawAt(origin, s, xf, y)
}

private fun DrawScope.drawLabel(
    measurer: TextMeasurer?,
    s: Float,
    text: String,
    center: Offset,
    heightMm: Float,
    color: Color,
) {
    // Without a measurer no label is drawn.
    if (measurer == null) return
    val measured = measurer.measure(
        text,
        TextStyle(
            color = color,
            fontSize = (heightMm * s).toSp(),
            fontWeight = FontWeight.Bold,
        ),
    )
    drawText(
        measured,
        topLeft = center - Offset(
            measured.size.width / 2f,
            measured.size.height / 2f,
        ),
    )
}

/** Miniatura del tablero */
@Composable
fun BoardThumb(board: BoardDef) {
    Canvas(Modifier.fillMaxSize()) {
        // The smaller ratio keeps both sides inside the canvas. For a 300×200 canvas and a 100×50
        // board, min(3, 4) × 0.94 = 2.82.
        val s = min(size.width / board.widthMm, size.height / board.heightMm) * 0.94f
        val origin = Offset(
            (size.width - board.widthMm * s) / 2f,
            (size.height - board.heightMm * s) / 2f,
        )
        // Shows the front face, with every pin as PinMode.UNUSED.
        drawBoard(board, Face.FRONT, origin, s, null, null, { PinMode.UNUSED }, null)
    }
}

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
                .pointerInput(board) {
                    // Mouse wheel / trackpad scroll zooms at the centre. (Touchscreens pinch above.)
                    awaitPointerEventScope {
                        while (true) {
                            val e = awaitPointerEvent()
                            if (e.type != PointerEventType.Scroll) continue
                            val dy = (e.changes.firstOrNull()?.scrollDelta?.y ?: 0f)
                            // Negative dy (scrolling up) zooms in by 1.15, and anything else zooms out by
                            // the inverse.
                            zoomBy(boxState, zoomState, panState, board, if (dy < 0) 1.15f else 1f / 1.15f)
                        }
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

            drawBoard(board, face, o, s, measurer, selected, modeOf, live)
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

/**
 * Fits the board with margins, then applies zoom; for example, for a 1000×800 box and a 100×50 mm
 * board, it takes min(8.6, 14.72) = 8.6 px/mm, or 17.2 px/mm at zoom 2.
 */
private fun scale(board: BoardDef, zoom: MutableFloatState, w: Float, h: Float): Float =
    min(w * 0.86f / board.widthMm, h * 0.92f / board.heightMm) * zoom.floatValue

/**
 * With zero pan, this puts the board's centre at the box centre.
 */
private fun origin(board: BoardDef, pan: MutableState<Offset>, w: Float, h: Float, s: Float): Offset =
    Offset(w / 2f, h / 2f) + pan.value - Offset(board.widthMm * s / 2f, board.heightMm * s / 2f)

/** Keep the zoomed board from being panned entirely off-screen. */
private fun clampPan(board: BoardDef, p: Offset, s: Float): Offset =
    Offset(
        p.x.coerceIn(-board.widthMm * s / 2f, board.widthMm * s / 2f),
        p.y.coerceIn(-board.heightMm * s / 2f, board.heightMm * s / 2f),
    )

/** Change the zoom level by [factor], keeping the board centred in the visible area. */
private fun zoomBy(
    box: MutableState<IntSize>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    board: BoardDef,
    factor: Float,
) {
    val w = box.value.width.toFloat()
    val h = box.value.height.toFloat()
    val nz = (zoom.floatValue * factor).coerceIn(1f, 6f)
    // Scales pan by the ratio of new to old zoom, which must be read before zoom is written, so
    // the point at the box centre stays fixed; for example, going from 2 to 2.3 multiplies pan by
    // 1.15.
    pan.value = pan.value * (nz / zoom.floatValue)
    zoom.floatValue = nz
    if (zoom.floatValue == 1f) pan.value = Offset.Zero
    else pan.value = clampPan(board, pan.value, scale(board, zoom, w, h))
}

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
                selected = selected,
                modeOf = project::modeOf,
                live = live,
                onSelect = { p -> selected = p?.let { board.pins.indexOf(it).takeIf { i -> i >= 0 } } },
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

// Detail card for one board pin: its name, live reading, mode choices,
// simulator controls and the timed-pulse tool.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PinPanel(
    vm: AppVm, project: Project, board: BoardDef, pin: PinDef,
    live: DeviceState?
) {
    // The connection is collected as Compose state, so this panel recomposes whenever it changes.
    // `connected` is null unless the state is `Conn.Connected`, and that null decides whether the
    // "Try it" section shows a prompt or live controls.
    val conn by vm.device.conn.collectAsState()
    val connected = conn as? Conn.Connected
    val gpio = pin.gpio
    // A pin without a GPIO number falls back to UNUSED, so every later `when (mode)` gets a real
    // value.
    val mode = gpio?.let { project.modeOf(it) } ?: PinMode.UNUSED
    // This is the stored PinConfig for this GPIO, or null when the project has none. Wherever its
    // `initialHigh` is read, null counts as false (LOW).
    val config = project.pins.find { it.gpio == gpio }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(pin.label, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        gpio?.let {
            // Analog pins get a fixed tag. Other pins are tagged with `board.io` of their GPIO
            // number.
            Tag(
                if (pin.kind == PinKind.ANALOG) "ADC0" else board.io(it),
                MaterialTheme.colorScheme.primary
            )
        }
        if (pin.alt.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Tag(pin.alt, MaterialTheme.colorScheme.secondary)
        }
    }
    Spacer(Modifier.height(4.dp))
    Text(pin.summary, style = MaterialTheme.typography.bodyLarge)
    pin.warnings.forEach {
        Spacer(Modifier.height(8.dp))
        NoteCard(it)
    }

    // Analog pins show only the reading and the simulator slider, then return early. The mode
    // chips, summary, "Try it" and pulse sections are never drawn for them.
    if (pin.kind == PinKind.ANALOG) {
        Spacer(Modifier.height(14.dp))
        SectionLabel("Live reading")
        Spacer(Modifier.height(6.dp))
        Text(
            live?.let { "${it.a0} of 1023" + (if (connected?.mock == true) "  (simulated)" else "") }
                ?: "Connect to a device to see the value.",
            style = MaterialTheme.typography.titleMedium
        )
        if (vm.device.mock != null) {
            // The slider value is remembered from the first composition's reading, so later live
            // updates do not move it. Each drag step sends the truncated float to the simulator;
            // for example, 511.7 becomes 511.
            val v = remember { mutableFloatStateOf((live?.a0 ?: 0).toFloat()) }
            Slider(value = readFloat(v), onValueChange = { onAnalogChange(vm, v, it) }, valueRange = 0f..1023f)
            Text(
                "Simulator only: drag to fake a voltage on A0.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    // Pins that are not configurable, or have no GPIO, stop after the summary and warnings. Below
    // this line `gpio` is known to be non-null.
    if (!pin.configurable || gpio == null) return

    Spacer(Modifier.height(16.dp))
    SectionLabel("Mode")
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip rewrites the pin list the same way. It removes any config for this GPIO, then
        // appends a new one unless the choice is UNUSED, so at most one PinConfig per GPIO
        // remains. `initialHigh` is copied from the current config, so switching an OUTPUT set to
        // HIGH over to PWM keeps `initialHigh = true`.
        board.modesFor(pin).forEach { m ->
            FilterChip(
                selected = mode == m,
                onClick = {
                    vm.update { p ->
                        val others = p.pins.filterNot { it.gpio == gpio }
                        p.copy(
                            pins = if (m == PinMode.UNUSED) others
                            else others + PinConfig(gpio, m, config?.initialHigh ?: false)
                        )
                    }
                }, label = { Text(m.title) })
        }
    }
    // This collects the modes the board does not offer for this pin. If `modesFor` returned only
    // INPUT and OUTPUT, the text would read "Not available on …: pull-down, pull-up, PWM."
    val unsupported = buildList {
        if (PinMode.INPUT_PULLDOWN !in board.modesFor(pin)) add("pull-down")
        if (PinMode.INPUT_PULLUP !in board.modesFor(pin)) add("pull-up")
        if (PinMode.PWM !in board.modesFor(pin)) add("PWM")
        if (PinMode.OUTPUT !in board.modesFor(pin)) add("output")
    }
    if (unsupported.isNotEmpty()) Text(
        "Not available on ${pin.label}: ${unsupported.joinToString()}.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp)
    )

    val usages = Validation.usages(project, gpio)
    // `broken` is true when some program both has at least one validation issue and has a step
    // that uses this GPIO.
    val broken = project.programs.any { p ->
        val issues = Validation.programIssues(project, board, p)
        issues.isNotEmpty() && p.steps.any { it.gpio == gpio }
    }
    // The note appears only when something uses the pin. When `broken` is true it becomes a card
    // with the flag set to true; otherwise it is a plain list of the users.
    if (usages.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        if (broken) NoteCard("This mode does not fit how ${pin.label} is used by ${usages.joinToString()}. Fix the mode or the program.", true)
        else Text(
            "Used by ${usages.joinToString()}.", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Mode-specific controls.
    when (mode) {
        PinMode.OUTPUT -> {
            Spacer(Modifier.height(14.dp))
            SectionLabel("Start-up and safe-state level")
            Spacer(Modifier.height(4.dp))
            // Index i out of 2 picks each segment's shape. A click changes `initialHigh` only on
            // this GPIO's config; if no config matches, `map` returns the list unchanged.
            SingleChoiceSegmentedButtonRow {
                listOf(false, true).forEachIndexed { i, high ->
                    SegmentedButton(
                        selected = (config?.initialHigh ?: false) == high,
                        onClick = {
                            vm.update { p ->
                                p.copy(pins = p.pins.map { if (it.gpio == gpio) it.copy(initialHigh = high) else it })
                            }
                        },
                        shape = SegmentedButtonDefaults.itemShape(i, 2)
                    ) { Text(if (high) "HIGH" else "LOW") }
                }
            }
            // The LED reminder depends on the board's summary text containing that exact phrase.
            if (pin.summary.contains("lit when LOW")) Text(
                "Remember: the on-board LED is on when ${pin.label} is LOW.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The board's own PWM note is used when it is not empty; otherwise the generic 0 to 1023
        // text is shown.
        PinMode.PWM -> Hint(board.pwmNote.ifEmpty { "PWM value 0 to 1023 (0 = off, 1023 = fully on). Starts at 0." })
        PinMode.INPUT -> Hint("Floating input: add your own pull resistor, or the reading will be random when nothing is connected.")
        PinMode.INPUT_PULLUP -> Hint("Reads HIGH when nothing is connected. Wire your switch between ${pin.label} and G: pressed = LOW.")
        PinMode.INPUT_PULLDOWN -> Hint("Reads LOW when nothing is connected. Wire your switch between ${pin.label} and 3V3: pressed = HIGH.")
        PinMode.ANALOG -> Hint("Reads 0 to 1023: 0 at 0 V and 1023 at ${board.logicVolts}. Never apply more than ${board.logicVolts}.")
        PinMode.UNUSED -> {}
    }

    // Configuration summary.
    Spacer(Modifier.height(14.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        // `desc` is a `when` expression with no else branch, so every PinMode value needs a branch
        // here.
        val desc = when (mode) {
            PinMode.UNUSED -> "not used"
            PinMode.OUTPUT -> "digital output, starts ${if (config?.initialHigh == true) "HIGH" else "LOW"}"
            PinMode.INPUT -> "digital input, no pull resistor"
            PinMode.INPUT_PULLUP -> "digital input with pull-up"
            PinMode.INPUT_PULLDOWN -> "digital input with pull-down"
            PinMode.PWM -> "PWM output, starts at 0"
            PinMode.ANALOG -> "analog input, 0 to 1023"
        }
        Text(
            "${pin.label} (${board.io(gpio)}): $desc", modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // The "Try it" section is skipped for unused pins. Without a connection it shows only a prompt
    // to connect.
    if (mode != PinMode.UNUSED) {
        Spacer(Modifier.height(16.dp))
        SectionLabel(if (connected?.mock == true) "Try it (simulator)" else "Try it")
        Spacer(Modifier.height(6.dp))
        if (connected == null) Text(
            "Connect on the Device tab to test this pin live.", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        else {
            // This is the device's last reported value for this GPIO. Null means nothing has been
            // reported yet and is shown as "not sent yet".
            val value = live?.pins?.get(gpio)?.value
            if (mode == PinMode.OUTPUT) {
                Text(
                    "Now: " + when (value) {
                        // Any non-zero value is shown as HIGH.
                        null -> "not sent yet"; 0 -> "LOW"; else -> "HIGH"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(onClick = { vm.device.setOutput(gpio, true) }) { Text("HIGH") }
                    FilledTonalButton(onClick = { vm.device.setOutput(gpio, false) }) { Text("LOW") }
                    // Toggle sends HIGH unless the value is exactly 1. So 1 gives LOW, while 0 or
                    // an unknown (null) value gives HIGH.
                    OutlinedButton(onClick = {
                        vm.device.setOutput(gpio, value != 1)
                    }) { Text("Toggle") }
                }
            } else if (mode == PinMode.ANALOG) {
                Text(
                    "Reads: ${value?.let { "$it of 1023" } ?: "not sent yet"}",
                    style = MaterialTheme.typography.titleMedium
                )
                when {
                    // With no reading yet, the Sync button calls `vm.device.sync` with the current
                    // project and board. A slider is offered only once a value exists and the
                    // simulator is present.
                    value == null -> OutlinedButton({ vm.device.sync(project, board) }) { Text("Sync") }
                    vm.device.mock != null -> {
                        // This slider is seeded once from the first reported value and then keeps
                        // its own position. Each drag step pushes the truncated value into the
                        // simulator.
                        var v by remember { mutableFloatStateOf(value.toFloat()) }
                        Slider(value = v, onValueChange = {
                            v = it
                            vm.device.mock!!.core.setSimulatedInput(gpio, v.toInt())
                        }, valueRange = 0f..1023f)
                        Text(
                            "Simulator only: drag to fake a voltage.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else if (mode == PinMode.PWM) {
                // The PWM slider changes only local state while dragging and calls `setPwm` once,
                // on release. A drag ending at 512.9 sends a single command with 512. The starting
                // position is remembered from the first reported value, or 0.
                var v by remember { mutableFloatStateOf(value?.toFloat() ?: 0f) }
                Text("PWM value: ${v.toInt()}", style = MaterialTheme.typography.titleMedium)
                Slider(
                    value = v,
                    onValueChange = { v = it },
                    onValueChangeFinished = { vm.device.setPwm(gpio, v.toInt()) },
                    valueRange = 0f..Limits.PWM_MAX.toFloat()
                )
            } else {
                Text(
                    "Reads: " + when (value) {
                        null -> "not sent yet"; 0 -> "LOW"; else -> "HIGH"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                // This branch covers the digital input modes. A value of null offers Sync;
                // otherwise, on the simulator only, the switch shows checked for any value above 0
                // and writes 1 or 0 when flipped.
                if (value == null) OutlinedButton({ vm.device.sync(project, board) }) { Text("Sync") }
                else if (vm.device.mock != null) {
                    // Only the simulator has an input to drive; never show this on real hardware.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = value > 0, onCheckedChange = {
                            vm.device.mock?.core?.setSimulatedInput(gpio, if (it) 1 else 0)
                        })
                        Spacer(Modifier.width(10.dp))
                        Text("Simulator only: fake the signal on this pin", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // Turn this output pin into a timed pulse program.
    if (mode == PinMode.OUTPUT) {
        Spacer(Modifier.height(18.dp))
        SectionLabel("Timed pulse")
        Spacer(Modifier.height(2.dp))
        Text(
            "Creates a program: ${pin.label} HIGH, wait, ${pin.label} LOW. " +
                    "You can edit it and attach it to a button.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(6.dp))
        // Both values are remembered across recompositions. `pulseMs` holds the last duration
        // passed back by the field, and a null value disables the button. `addedName` holds
        // the name of the last added program for the confirmation line.
        var pulseMs by remember { mutableStateOf<Long?>(3000L) }
        var addedName by remember { mutableStateOf<String?>(null) }
        // The field starts at 3000 ms, matching the initial `pulseMs`. Any edit clears the
        // earlier "Added" message.
        DurationField(3000L, {
            pulseMs = it
            addedName = null
        }, label = "Pulse length")
        // Once the project holds `board.maxPrograms` programs, the button is disabled and the
        // error line below explains why.
        val full = project.programs.size >= board.maxPrograms
        Button(
            onClick = {
                pulseMs?.let {
                    // `createTimedPulse` returns the new project together with the new program's
                    // name. The name is stored for the message, and the new project is returned
                    // from the lambda as the updated state.
                    vm.update { p ->
                        val (np, name) = Projects.createTimedPulse(
                            p, board, pin, it, gpio
                        )
                        addedName = name
                        np
                    }
                }
            },
            enabled = pulseMs != null && !full
        ) { Text("Add program") }
        if (full) Text(
            "All ${board.maxPrograms} program slots are used.", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
        // The confirmation stays visible until the duration is edited again or the panel leaves
        // composition.
        addedName?.let {
            Text(
                "Added \"$it\". Find it on the Programs tab.",
                color = OkGreen, style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // This bottom spacer is reached only by configurable pins with a GPIO; analog and
    // non-configurable pins returned earlier.
    Spacer(Modifier.height(24.dp))
}

// This part of the file holds private helpers for the pin panel: reading and
// writing its float and state slots, the simulated-input and analog callbacks,
// and the pulse that adds a program to the project. It also has the Hint and Tag
// composables.

private fun connOf(conn: State<Conn>): Conn = conn.value

/**
 * Thin accessors over Compose state, so reading through them inside a composable still counts as a
 * snapshot read.
 */
private fun readFloat(v: MutableFloatState): Float = v.floatValue
private fun writeFloat(v: MutableFloatState, f: Float) { v.floatValue = f }

/**
 * value.toInt() truncates toward zero, so 512.9 reaches a0 as 512, and the safe calls make the
 * device side do nothing when mock or core is null.
 */
private fun onAnalogChange(vm: AppVm, v: MutableFloatState, value: Float) {
    writeFloat(v, value)
    vm.device.mock?.core?.a0 = value.toInt()
}

private fun pinActionOne(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionOneStep(gpio))
}

private fun pinActionTwo(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionTwoStep(gpio))
}

private fun pinActionThree(vm: AppVm, project: Project, board: BoardDef, gpio: Int) {
    vm.device.act(project, board, pinActionThreeStep(gpio))
}

private fun pinActionOneStep(gpio: Int): suspend (Any) -> Unit = { }

private fun pinActionTwoStep(gpio: Int): suspend (Any) -> Unit = { }

private fun pinActionThreeStep(gpio: Int): suspend (Any) -> Unit = { }

/**
 * Same order as onAnalogChange: the slider state is written first, then the pin's simulated level
 * is sent as a truncated Int.
 */
private fun onSimulatedChange(vm: AppVm, gpio: Int, v: MutableFloatState, value: Float) {
    writeFloat(v, value)
    vm.device.mock?.core?.setSimulatedInput(gpio, value.toInt())
}

private fun pulseWithDuration(vm: AppVm, project: Project, board: BoardDef, gpio: Int, v: MutableFloatState) {
    vm.device.act(project, board, pulseDurationStep(gpio, v))
}

private fun pulseDurationStep(gpio: Int, v: MutableFloatState): suspend (Any) -> Unit = { }

private fun readDuration(ms: MutableState<Long?>): Long? = ms.value
private fun writeDuration(ms: MutableState<Long?>, l: Long?) { ms.value = l }

private fun readMade(made: MutableState<String?>): String? = made.value
private fun writeMade(made: MutableState<String?>, s: String) { made.value = s }

/**
 * Picks the lowest free id, so with maxPrograms 4 and existing ids 1 and 3 the scan returns 2; if
 * every id from 1 to maxPrograms is taken, first throws NoSuchElementException and nothing is
 * added.
 */
internal object Projects {
    fun createTimedPulse(project: Project, board: BoardDef, pin: PinDef, ms: Long, gpio: Int): Pair<Project, String> {
        // First program slot that is not taken yet
        val id = (1..board.maxPrograms).first { n -> project.programs.none { it.id == n } }
        val name = "Pulse ${pin.label} ${formatDuration(ms)}"
        // The new program sets gpio high, waits the chosen duration, then sets it low, and each step
        // gets its own fresh id from newId.
        return project.copy(
            programs = project.programs + Program(
                id = id,
                name = name,
                steps = listOf(
                    Step(id = newId(), op = Op.SET_HIGH, gpio = gpio),
                    Step(id = newId(), op = Op.WAIT, ms = ms),
                    Step(id = newId(), op = Op.SET_LOW, gpio = gpio),
                ),
            ),
        ) to name
    }
}

@Composable
private fun Hint(text: String) {
    // The spacer puts a 10 dp gap above every hint, separating it from the control before it.
    Spacer(Modifier.height(10.dp))
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun Tag(text: String, color: Color) {
    // Low-alpha chip: tint of the accent color as background, no border.
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.14f)) {
        // The text draws in the full accent color over the 14% tint, and its padding sets the
        // chip's size.
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}
