/*
 * Serializable set of widget kinds, each carrying a human-readable title string.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
enum class WidgetType(val title: String) {
    BUTTON("Button"),
    TOGGLE("Toggle switch"),
    LED("Status LED"),
    LABEL("Text label"),
    INPUT("Input indicator"),
}
