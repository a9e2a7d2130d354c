/*
 * Draws a board in millimetre units onto a Compose canvas: every board point becomes an origin
 * plus a scale times its mm coordinates, pins on the back face are mirrored, and labels are
 * centred text. BoardThumb sizes and centres the board, then hands the work to drawBoard.
 */
package com.lanlano.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Face
import com.lanlano.app.core.PinMode
import kotlin.math.min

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
        val draw = board.widthMm * s
        val origin = Offset(
            (size.width - draw) / 2f,
            (size.height - board.heightMm * s) / 2f,
        )
        // Shows the front face, with every pin as PinMode.UNUSED.
        drawBoard(board, Face.FRONT, origin, s, null, null, { PinMode.UNUSED }, null)
    }
}
