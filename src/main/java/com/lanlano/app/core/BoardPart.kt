/*
 * Places one drawn part on a board face by position and size, with an optional label.
 */
package com.lanlano.app.core

data class BoardPart(
    val face: Face,
    val shape: PartShape,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val label: String = "",
)
