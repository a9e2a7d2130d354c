/*
 * Manages one device connection and publishes its status, latest polled state and error text as
 * state flows. Every connect call first tears down the previous session, then attach stores the
 * client, checks the info reply and starts a poll loop feeding live. User operations run through
 * act or raw, which share the poll loop's mutex so that one request reaches the device at a time.
 * act also validates and pushes the project config first, skipping the push when it matches
 * lastPushed.
 */
package com.lanlano.app.device

import android.content.Context
import android.net.Network
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Project
import com.lanlano.app.core.Protocol
import com.lanlano.app.core.Validation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the (at most one) live device connection and the reactive state the UI watches.
 *
 * Responsibilities:
 *  - connect: simulator or a real firmware over Wi-Fi, looking for a network or joining a named
 *    one via [WifiBinder];
 *  - keep a live [DeviceState] flow, polled while connected;
 *  - keep the device's config in sync with the open project (pushing only when it changed);
 *  - device errors are surfaced through the [notice] message.
 */
class DeviceManager(private val context: Context, private val scope: CoroutineScope) {

    /**
     * Any failure while connecting or polling ends in Failed, and disconnect always resets this to
     * Disconnected.
     */
    val conn = MutableStateFlow<Conn>(Conn.Disconnected)
    val live = MutableStateFlow<DeviceState?>(null)
    val notice = MutableStateFlow<String?>(null)   // user-visible error / status line

    private var client: DeviceClient? = null
    private var pollJob: Job? = null
    private var connectJob: Job? = null
    private val lock = Mutex()                      // serialize device calls (poll vs user actions)
    /**
     * Reset to null on attach and disconnect, so a freshly connected device always receives the
     * config once.
     */
    private var lastPushed: String? = null          // wire JSON of the last config we sent
    private val binder = WifiBinder(context)

    val isConnected: Boolean get() = conn.value is Conn.Connected
    val mock: MockDevice? get() = client as? MockDevice

    // ---- connect / disconnect ----
    fun connectMock(board: BoardDef) {
        disconnect()
        attach(MockDevice(board, scope), "simulator", board)
    }

    fun connectWifi(host: String, port: Int, ssid: String, password: String, joinFromApp: Boolean, board: BoardDef) {
        disconnect()
        connectJob = scope.launch {
            // Loopback hosts skip network acquisition, so HttpDevice gets a null network.
            val isLoopback = host == "127.0.0.1" || host == "localhost"
            var net: Network? = null
            if (!isLoopback) {
                conn.value = Conn.Connecting(
                    if (joinFromApp) "Joining \"$ssid\". Confirm the Android dialog." else "Looking for the Wi-Fi network"
                )
                // join the named network (with a longer timeout) or just look for one
                net = binder.acquire(if (joinFromApp) ssid else null, password, if (joinFromApp) 45_000L else 6_000L)
                // When joinFromApp is false, a failed search is not fatal and the connection is
                // still tried with net null.
                if (net == null && joinFromApp) {
                    conn.value = Conn.Failed(
                        "Could not join \"$ssid\". Check that the ESP is powered, the name and " +
                        "password are right, and Wi-Fi is on."
                    )
                    return@launch
                }
            }
            attach(HttpDevice(host, port, net) { binder.release() }, "$host:$port", board)
        }
    }

    /** Handshake, verify it's *our* Lanlano firmware for *this* board, then start polling. */
    private fun attach(c: DeviceClient, label: String, board: BoardDef) {
        client = c
        lastPushed = null
        pollJob = scope.launch {
            conn.value = Conn.Connecting("Asking the device who it is")
            // Any DeviceException during the handshake ends in fail, so conn becomes Failed and
            // the client is closed.
            val info = try { c.info() } catch (e: DeviceException) {
                fail(e.message ?: "Connection failed"); return@launch
            }
            // Protocol/board checks: never drive a device we don't speak to
            if (info.device != "lanlano") {
                fail("Something answered at $label, but it is not running the Lanlano firmware."); return@launch
            }
            if (info.proto != 1) {
                fail("Incompatible firmware: the device speaks protocol ${info.proto}, this app needs " +
                     "1. Update the firmware or the app."); return@launch
            }
            if (info.board != board.id) {
                fail("This device runs Lanlano for a different board (\"${info.board}\"), but this " +
                     "project is for the ${board.name}."); return@launch
            }
            conn.value = Conn.Connected(info, c.isMock || info.simulated, label)
            var misses = 0
            while (isActive) {
                // This uses the same lock as act and raw, so a state read never interleaves with a
                // user operation.
                try { live.value = lock.withLock { c.state() }; misses = 0 }
                catch (e: DeviceException) {
                    // misses counts consecutive failures and resets on success. The fourth failure
                    // in a row ends the session, which for a real device means at least three 300
                    // ms delays, 0.9 s, between the first and fourth failure.
                    if (++misses >= 4) { fail("Connection lost. ${e.message}"); return@launch }
                }
                // the simulator is polled more often than a real device
                delay(if (c.isMock) 100L else 300L)
            }
        }
    }

    /**
     * Unlike disconnect, this only closes and drops the client and clears live before publishing
     * msg.
     */
    private fun fail(msg: String) {
        client?.close(); client = null; live.value = null
        conn.value = Conn.Failed(msg)
    }

    fun disconnect() {
        connectJob?.cancel(); pollJob?.cancel()
        client?.close(); client = null
        binder.release(); live.value = null; lastPushed = null
        conn.value = Conn.Disconnected
    }

    // ---- operations (always: validate, push, then act, all under one lock) ----

    /** Push the project's config if it changed; refuse to push an invalid one. */
    private suspend fun ensureSynced(c: DeviceClient, project: Project, board: BoardDef): Boolean {
        // Only the first validation issue is shown, and an invalid project is never pushed or
        // acted on.
        val problems = Validation.projectIssues(project, board)
        if (problems.isNotEmpty()) {
            notice.value = "Fix this before sending to the device: ${problems.first()}"
            return false
        }
        val wire = Protocol.encodeConfig(Protocol.toWire(project))
        // Example: two syncs of an unchanged project encode to the same JSON, so the second skips
        // pushConfig. lastPushed is set only after the push returns, so a push that throws is
        // retried on the next call.
        if (wire != lastPushed) {
            c.pushConfig(wire)
            lastPushed = wire
        }
        return true
    }

    /** Generic action: connected, in sync, then run [block]. Errors land in [notice]. */
    fun act(project: Project, board: BoardDef, block: suspend (DeviceClient) -> Unit) {
        // The client is captured once, so the launched coroutine keeps this client even if a later
        // connect replaces the field. A client still in its handshake is not connected yet.
        val c = client?.takeIf { isConnected }
        if (c == null) { notice.value = "Not connected to a device."; return }
        scope.launch {
            try {
                lock.withLock {
                    // The push and block run in one lock hold, so no poll read falls between them.
                    if (ensureSynced(c, project, board)) block(c)
                }
            } catch (e: DeviceException) {
                notice.value = e.message
            }
        }
    }

    /** Just push config, without running anything. */
    fun sync(project: Project, board: BoardDef) = act(project, board) { }

    /** Run an operation without syncing the config first. */
    fun raw(block: suspend (DeviceClient) -> Unit) {
        // With no connected client this returns silently, whereas act sets a notice.
        val c = client?.takeIf { isConnected } ?: return
        scope.launch { try { lock.withLock { block(c) } } catch (e: DeviceException) { notice.value = e.message } }
    }

    fun setOutput(gpio: Int, high: Boolean) = raw { it.setPin(gpio, high) }

    fun setPwm(gpio: Int, value: Int) = raw { it.setPwm(gpio, value) }
}
