/*
 * Holds one serializable step: an Op with defaulted gpio, value, ms and count.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Step(
    val id: String,
    val op: Op,
    val gpio: Int = -1,
    val value: Int = 0,
    val ms: Long = 1_000,
    val count: Int = 2
)
