package com.lanlano.app.core

import kotlinx.serialization.Serializable

/** How one pin starts at power-up. */
@Serializable
data class PinConfig(
    val gpio: Int,
    val mode: PinMode,
    val initialHigh: Boolean = false,
)
