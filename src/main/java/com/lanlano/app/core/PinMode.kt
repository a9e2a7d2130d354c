/*
 * Pin modes, each pairing a serialized wire string with a user-facing title.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
enum class PinMode(val wire: String, val title: String) {
    UNUSED("", "Not used"),
    INPUT("in", "Digital input"),
    INPUT_PULLUP("in_pullup", "Input with pull-up"),
    INPUT_PULLDOWN("in_pulldown", "Input with pull-down"),
    OUTPUT("out", "Digital output"),
    PWM("pwm", "PWM output"),
    ANALOG("adc", "Analog input");

    val isInput: Boolean get() = this == INPUT || this == INPUT_PULLUP || this == INPUT_PULLDOWN
    val isOutput: Boolean get() = this == OUTPUT || this == PWM
    /**
     * Counts the three input modes and plain OUTPUT as digital; UNUSED, PWM and ANALOG are not.
     */
    val isDigital: Boolean get() = this != UNUSED && this != PWM && this != ANALOG

    companion object {
        /**
         * UNUSED is skipped, so an empty string maps to null rather than UNUSED.
         */
        fun fromWire(s: String): PinMode? =
            entries.firstOrNull { it != UNUSED && it.wire == s }
    }
}
