/*
 * Builders make pin lists: p creates pins at 0,0, power picks GROUND for labels starting
 * with G and POWER otherwise, and column then positions them.
 */
package com.lanlano.app.core

// Builders de brochage.
internal val ESP_IO = setOf(Cap.DIGITAL_IN, Cap.PULLUP, Cap.DIGITAL_OUT, Cap.PWM)

/**
 * Pin i gets y = top + i * pitch, so with top 3 and pitch 2.5 the third pin lands at 8.
 */
internal fun column(x: Float, top: Float, pitch: Float, specs: List<PinDef>): List<PinDef> =
    specs.mapIndexed { i, pin -> pin.copy(xMm = x, yMm = top + i * pitch) }

internal fun p(
    label: String, gpio: Int?, kind: PinKind, caps: Set<Cap>,
    summary: String, warnings: List<String> = emptyList(), alt: String = "",
) = PinDef(label, gpio, kind, caps, 0f, 0f, summary, warnings, alt)

internal fun power(label: String, summary: String) =
    p(label, null, if (label.startsWith("G")) PinKind.GROUND else PinKind.POWER, emptySet(), summary)
