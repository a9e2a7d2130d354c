/*
 * Simulates a board in-process by forwarding each DeviceClient call to a DeviceCore and turning
 * its ProtocolException into DeviceException. A coroutine started at construction ticks the core
 * every 10 ms. It uses the same elapsed-milliseconds clock that state and run receive, so timed
 * behaviour in the core sees one consistent timeline. close cancels that ticker, after which the
 * core no longer advances on its own.
 */
package com.lanlano.app.device

import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceCore
import com.lanlano.app.core.DeviceInfo
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.ProtocolException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The simulator: an in-process board driven through the same [DeviceClient] interface as real hardware,
 * backed by its own [DeviceCore].
 */
class MockDevice(
    board: BoardDef,
    scope: CoroutineScope,
) : DeviceClient {

    override val isMock = true

    /**
     * Exposed publicly, so callers can read or drive the simulated core directly as well as
     * through the client methods.
     */
    val core = DeviceCore(board)

    /**
     * Wall-clock origin for now(), so the simulated clock starts near zero when the device is
     * built.
     */
    private val started = System.currentTimeMillis()
    private val ticker: Job

    init {
        // Advance the core on the simulator's clock every 10 ms while the scope is active.
        ticker = scope.launch(Dispatchers.Default) {
            while (isActive) {
                // Each tick gets the elapsed time rather than the 10 ms step, so a delayed loop
                // still catches up correctly.
                core.tick(now())
                delay(10)
            }
        }
    }

    private fun now(): Long = System.currentTimeMillis() - started

    override suspend fun info(): DeviceInfo = core.info()

    override suspend fun state(): DeviceState = core.state(now())

    override suspend fun pushConfig(json: String) = guard { core.applyConfig(json) }

    override suspend fun run(id: Int) = guard { core.run(id, now()) }

    override suspend fun stop(id: Int) {
        core.stop(id)
    }

    override suspend fun setPin(gpio: Int, high: Boolean) =
        guard { core.setPin(gpio, if (high) 1 else 0) }

    override suspend fun toggle(gpio: Int) =
        guard { core.toggle(gpio) }

    override suspend fun setPwm(gpio: Int, value: Int) = guard { core.setPwm(gpio, value) }

    override suspend fun stopAll() = core.stopAll()

    override suspend fun setWifi(ssid: String, password: String) = guard { core.setWifi(ssid, password) }

    override fun close() {
        ticker.cancel()
    }

    /** Turns the core's protocol errors into [DeviceException]. */
    private inline fun <T> guard(block: () -> T): T = try {
        block()
    } catch (e: ProtocolException) {
        // Only ProtocolException is converted; any other exception from the core propagates
        // unchanged.
        throw DeviceException("Simulator rejected the request: ${e.message}")
    }
}
