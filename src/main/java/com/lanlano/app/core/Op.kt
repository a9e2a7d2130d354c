/*
 * Enumerates controller instructions with their wire names; SET_HIGH and SET_LOW share one name,
 * as do IF_HIGH and IF_LOW.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

/** A controller instruction. */
@Serializable
enum class Op(val wire: String) {
    SET_HIGH("set"), SET_LOW("set"), TOGGLE("toggle"),
    PWM("pwm"), WAIT("wait"),
    REPEAT("repeat"), IF_HIGH("if"), IF_LOW("if"),
    END("end");

    /**
     * Only REPEAT and the two IF ops open a block, and WAIT, REPEAT and END need no GPIO.
     */
    val opensBlock: Boolean get() = this == REPEAT || this == IF_HIGH || this == IF_LOW
    val needsGpio: Boolean get() = this != WAIT && this != REPEAT && this != END
}
