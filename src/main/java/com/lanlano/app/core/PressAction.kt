/*
 * Actions a press can trigger, each with a display title for selection.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
enum class PressAction(val title: String) {
    NONE("Do nothing"),
    RUN_PROGRAM("Run a program"),
    STOP_PROGRAM("Stop a program"),
    SET_HIGH("Set pin HIGH"),
    SET_LOW("Set pin LOW"),
    TOGGLE("Toggle pin");
}
