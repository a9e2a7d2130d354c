/*
 * Shows a board as a zoomable, pannable canvas with tap hit-testing. Zoom, pan and the box size
 * live in remembered state keyed on the board id and face, so they reset when either changes.
 * Every gesture writes that state, and the Canvas reads it back through scale and origin. Taps
 * reverse the same mapping to turn pixels into board millimetres. Pinch, double-tap and wheel all
 * keep zoom within 1 to 6, and drop pan back to zero at zoom 1.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Face
import kotlin.math.min

/** A pinch-zoom + pan + double-tap-reset + wheel-zoom board. [onPos] reports taps on the board;
 *  [selected] is the item to highlight. Live values are drawn from [live]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BoardExplorer(
    board: BoardDef,
    face: Face,
    onPos: (Int?) -> Unit,
    selected: Int?,
    modeOf: (Any?) -> Mode?,
    live: DeviceState,
    modifier: Modifier = Modifier,
) {
    // Measures the text that drawBoard draws on the canvas.
    val measurer = rememberTextMeasurer()
    val zoom = remember(board.id, face) { mutableFloatStateOf(1f) }
    val pan = remember(board.id, face) { mutableStateOf(Offset.Zero) }
    // Filled by onSizeChanged so that the wheel handler, which has no size of its own, can compute
    // scale.
    val box = remember(board.id, face) { mutableStateOf(IntSize.Zero) }

    Box(
        modifier =
            modifier
                .onSizeChanged { box.value = it }
                .pointerInput(board.id, face) {
                    // Inverts origin and scale, which the Canvas also uses, so a tap maps to the
                    // same millimetres that were drawn; it reports -1 on the base and null
                    // elsewhere.
                    detectTapGestures(
                        onTap = { p ->
                            val s = scale(board, zoom, size.width.toFloat(), size.height.toFloat())
                            val o = origin(board, pan, size.width.toFloat(), size.height.toFloat(), s)
                            val mm = Offset((p.x - o.x) / s, (p.y - o.y) / s)
                            onPos(if (board.onBase(mm, face)) -1 else null)
                        },
                        onDoubleTap = {
                            zoom.floatValue = 1f
                            pan.value = Offset.Zero
                        },
                    )
                }
                .pointerInput(board.id, face) {
                    // Pan is multiplied by the pinch factor so the board keeps its place relative
                    // to the centre, then gPan is added.
                    detectTransformGestures { _, gPan, gZoom, _ ->
                        zoom.floatValue = (zoom.floatValue * gZoom).coerceIn(1f, 6f)
                        // Clamped with the scale at the already-updated zoom, so the limit matches
                        // the new size.
                        pan.value =
                            clampPan(
                                board,
                                Offset(pan.value.x * gZoom + gPan.x, pan.value.y * gZoom + gPan.y),
                                scale(board, zoom, size.width.toFloat(), size.height.toFloat()),
                            )
                        // Exact equality holds because coerceIn returns exactly 1f when it hits
                        // the lower bound.
                        if (zoom.floatValue == 1f) pan.value = Offset.Zero
                    }
                }
                // Desktop: mouse wheel / trackpad scroll zooms at the centre. (Touchscreens pinch above.)
                .onPointerEvent(PointerEventType.Scroll) { e ->
                    val dy = (e.changes.firstOrNull()?.scrollDelta?.y ?: 0f)
                    // Negative dy (scrolling up) zooms in by 1.15, and anything else zooms out by
                    // the inverse.
                    zoomBy(box, zoom, pan, board, if (dy < 0) 1.15f else 1f / 1.15f)
                },
    ) {
        // Fills the box, so canvas and pointer coordinates share one origin.
        Canvas(Modifier.matchParentSize()) {
            val s = scale(board, zoom, size.width, size.height)
            drawBoard(
                this,
                board,
                face,
                origin(board, pan, size.width, size.height, s),
                s,
                measurer,
                selected,
                modeOf,
                live,
            )
        }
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
