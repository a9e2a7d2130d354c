package com.lanlano.app.core

/** Live state of one pin. */
data class PinLive(val mode: PinMode, val value: Int)
