package com.lanlano.app.device

import android.net.Network
import com.lanlano.app.core.DeviceInfo
import com.lanlano.app.core.DeviceState
import com.lanlano.app.core.Protocol
import com.lanlano.app.core.ProtocolException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP transport to the device.
 *
 * Every call is a discrete request, bound to the given [network] when there
 * is one ([Network.openConnection]).
 *
 * Short timeouts with a clear message on failure: if the device cannot be
 * reached, the request fails with a DeviceException instead of hanging.
 * There is no caching: state is always read fresh.
 */
class HttpDevice(
    private val host: String,
    private val port: Int,
    /** Network to bind requests to; null uses the process default. */
    private val network: Network?,
    private val onClose: () -> Unit = {},
) : DeviceClient {

    private val base = "http://$host:$port"
    override val isMock = false

    // -- Transport ------------------------------------------------------------

    /** One HTTP exchange → response body as text; non-2xx → DeviceException
     *  with the device's error message when the body carries one. */
    private suspend fun request(method: String, path: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
            val url = URL("$base$path")
            val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 3000
                conn.readTimeout = 4000
                conn.useCaches = false
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    val msg = Protocol.errorOf(text)?.let { "The ESP rejected the request: $it" }
                        ?: "The ESP answered with HTTP $code."
                    throw DeviceException(msg)
                }
                text
            } catch (e: SocketTimeoutException) {
                throw DeviceException("No answer from $host. Is the phone on the ESP's Wi-Fi?")
            } catch (e: IOException) {
                throw DeviceException("Cannot reach $host:$port (${e.message ?: e.javaClass.simpleName}).")
            } finally {
                conn.disconnect()
            }
        }

    /** Runs a Protocol parse, mapping JSON-shape problems to DeviceException. */
    private fun <T> parse(block: () -> T): T = try {
        block()
    } catch (e: ProtocolException) {
        throw DeviceException("Unexpected answer from the device: ${e.message}")
    }

    // -- DeviceClient ----------------------------------------------------------

    override suspend fun info(): DeviceInfo = request("GET", "/api/info").let { parse { Protocol.decodeInfo(it) } }

    override suspend fun state(): DeviceState = request("GET", "/api/state").let { parse { Protocol.decodeState(it) } }

    override suspend fun pushConfig(json: String) {
        request("POST", "/api/config", json)
    }

    override suspend fun run(id: Int) {
        request("POST", "/api/run", Protocol.command("id" to id))
    }

    override suspend fun stop(id: Int) {
        request("POST", "/api/stop", Protocol.command("id" to id))
    }

    override suspend fun setPin(gpio: Int, high: Boolean) {
        request("POST", "/api/pin", Protocol.command("gpio" to gpio, "v" to if (high) 1 else 0))
    }

    override suspend fun toggle(gpio: Int) {
        request("POST", "/api/pin", Protocol.command("gpio" to gpio, "toggle" to true))
    }

    override suspend fun setPwm(gpio: Int, value: Int) {
        request("POST", "/api/pin", Protocol.command("gpio" to gpio, "pwm" to value))
    }

    override suspend fun stopAll() {
        request("POST", "/api/stopall", Protocol.command())
    }

    override suspend fun setWifi(ssid: String, password: String) {
        request("POST", "/api/wifi", Protocol.command("ssid" to ssid, "pass" to password))
    }

    override fun close() = onClose()
}
