/*
 * Renders a board definition onto a Compose canvas: board millimetres are multiplied by the scale
 * `s` and added to an origin to get pixels. `drawBoard` paints in a fixed order so later layers
 * cover earlier ones: first the card's shadow, gradient body and outline, then each part on the
 * face being drawn, then every header pin whatever the face. Each pad gets its ring colour from
 * `modeColor`, using the caller's `modeOf` lookup. Its centre dot comes from the live pin values,
 * and all text is skipped when no `TextMeasurer` is given.
 */
package com.lanlano.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Face
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.PartShape
import com.lanlano.app.core.PinMode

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
        at(if (face == Face.TOP) x else w - x - pw, y)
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
        val cc = pos + Offset(sz.width / 2f, sz.height / 2f)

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
                label(p.label, cc, 1.5f, Color(0xFF44505C))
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
                label(p.label, cc, 1.1f, Color(0xFFB6C0CA))
            }



            PartShape.BUTTON -> {



                // Push-button: light frame + dark circular actuator.
                drawRoundRect(Color(0xFFC3CCD5), pos, sz, CornerRadius(0.4f * s))
                // The radius is 30% of the shorter side, so the actuator always fits inside the
                // frame whatever the part's aspect ratio.
                drawCircle(Color(0xFF20262D), minOf(sz.width, sz.height) * 0.30f, cc)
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
