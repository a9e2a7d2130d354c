/*
 * Four link states; only Connected carries device info, the mock flag and the address.
 */
package com.lanlano.app.device

import com.lanlano.app.core.DeviceInfo

sealed interface Conn {
    data object Disconnected : Conn
    data class Connecting(val what: String) : Conn
    data class Connected(val info: DeviceInfo, val mock: Boolean, val address: String) : Conn
    data class Failed(val message: String) : Conn
}
