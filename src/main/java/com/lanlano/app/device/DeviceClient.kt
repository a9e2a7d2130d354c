/*
 * Device access contract: info and state are the only calls declared to throw DeviceException,
 * while the commands return nothing.
 */
package com.lanlano.app.device

import com.lanlano.app.core.DeviceInfo
import com.lanlano.app.core.DeviceState

interface DeviceClient {
    val isMock: Boolean

    @Throws(DeviceException::class)
    suspend fun info(): DeviceInfo
    @Throws(DeviceException::class)
    suspend fun state(): DeviceState
    suspend fun setPin(gpio: Int, high: Boolean)
    suspend fun toggle(gpio: Int)
    suspend fun setPwm(gpio: Int, value: Int)
    suspend fun pushConfig(json: String)
    suspend fun run(id: Int)
    suspend fun stop(id: Int)
    suspend fun stopAll()
    suspend fun setWifi(ssid: String, password: String)
    /**
     * Not suspending, so it can be called outside a coroutine.
     */
    fun close()
}
