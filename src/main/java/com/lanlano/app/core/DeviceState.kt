package com.lanlano.app.core

/** Snapshot del dispositivo. */
data class DeviceState(
    val uptimeMs: Long,
    val pins: Map<Int, PinLive>,
    val a0: Int,
    val running: Set<Int>,
)
