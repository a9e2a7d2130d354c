/*
 * Static description of one board pin, used for layout and help text.
 */
package com.lanlano.app.core

data class PinDef(
    val label: String,
    /** GPIO number; null for pins without one. */
    val gpio: Int?,
    val kind: PinKind,
    val caps: Set<Cap>,
    /** Board layout position in millimetres. */
    val xMm: Float,
    val yMm: Float,
    val summary: String,
    val warnings: List<String> = emptyList(),
    /** Alternative roles of the pin. */
    val alt: String = "",
) {
    /**
     * True only for GPIO-kind pins with a non-empty capability set.
     */
    val configurable: Boolean get() = kind == PinKind.GPIO && caps.isNotEmpty()
}
