/*
 * Serializable widget record holding a type, title, position and size fields, and optional pin and
 * press/release action settings that default to -1 and NONE.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Widget(
    val id: String,
    val type: WidgetType,
    val title: String,
    val col: Int,
    val row: Int,
    val w: Int,
    val h: Int,
    // Pin + trigger behaviour.
    val gpio: Int = -1,
    val onPress: PressAction = PressAction.NONE,
    val pressProgram: Int = -1,
    val onRelease: PressAction = PressAction.NONE,
    val releaseProgram: Int = -1,
)
