package com.lanlano.app.core

/** Información de dispositivo. */
data class DeviceInfo(
    val device: String,
    val firmware: String,
    val proto: Int,
    val board: String,
    val chipId: String,
    val ssid: String,
    val simulated: Boolean,
)
