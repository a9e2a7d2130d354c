package com.lanlano.app.core

import kotlinx.serialization.Serializable

/** Ajustes de conexión. */
@Serializable
data class DeviceSettings(
    val ssid: String = "",
    val host: String = "192.168.4.1",
    val port: Int = 80,
)
