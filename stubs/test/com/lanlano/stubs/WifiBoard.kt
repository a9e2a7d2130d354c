/*
 * Stand-in for the Lanlano firmware on a real board reached over Wi-Fi (the board is a device and is
 * not rebuilt here): a small HTTP server on 127.0.0.1 for one board id. It does the board's work with
 * the app's own DeviceCore, ticked every 10 ms on its own clock, answers GET /api/info and /api/state
 * and POST /api/config, /run, /stop, /pin, /stopall and /wifi in the JSON shapes Protocol reads, and
 * turns the core's ProtocolException into a 400 answer {"error": "..."}.
 * Start it with: main(arrayOf("d1_mini", "8080")) (see README.md, "Stand-ins").
 */
package com.lanlano.stubs

import com.lanlano.app.core.BoardCatalog
import com.lanlano.app.core.DeviceCore
import com.lanlano.app.core.ProtocolException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.fixedRateTimer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class WifiBoard(boardId: String, port: Int = 0) {
    val core = DeviceCore(BoardCatalog.byId(boardId) ?: error("unknown board $boardId"))
    private val started = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val ticker = fixedRateTimer("wifi-board-tick", daemon = true, period = 10) { core.tick(now()) }
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/") { ex -> answer(ex) }
        server.start()
    }

    private fun now() = System.currentTimeMillis() - started

    private fun answer(ex: HttpExchange) {
        val text = ex.requestBody.bufferedReader().readText()
        val (code, reply) = try {
            200 to handle(ex.requestURI.path, text)
        } catch (e: ProtocolException) {
            400 to buildJsonObject { put("error", e.message) }.toString()
        }
        val bytes = reply.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun handle(path: String, text: String): String {
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        fun int(key: String) = body[key]?.jsonPrimitive?.int ?: throw ProtocolException("missing \"$key\"")
        fun str(key: String) = body[key]?.jsonPrimitive?.content ?: throw ProtocolException("missing \"$key\"")
        when (path) {
            "/api/info" -> return core.info().let { i ->
                buildJsonObject {
                    put("device", i.device); put("firmware", FIRMWARE); put("proto", i.proto); put("board", i.board)
                    put("chipId", i.chipId); put("ssid", i.ssid); put("simulated", false)
                }.toString()
            }
            "/api/state" -> return core.state(now()).let { s ->
                buildJsonObject {
                    put("uptimeMs", s.uptimeMs)
                    putJsonArray("pins") {
                        s.pins.forEach { (g, p) -> addJsonObject { put("gpio", g); put("mode", p.mode.wire); put("value", p.value) } }
                    }
                    put("a0", s.a0)
                    putJsonArray("running") { s.running.forEach { add(it) } }
                }.toString()
            }
            "/api/config" -> core.applyConfig(text)
            "/api/run" -> core.run(int("id"), now())
            "/api/stop" -> core.stop(int("id"))
            "/api/pin" -> when {
                "toggle" in body -> core.toggle(int("gpio"))
                "pwm" in body -> core.setPwm(int("gpio"), int("pwm"))
                else -> core.setPin(int("gpio"), int("v"))
            }
            "/api/stopall" -> core.stopAll()
            "/api/wifi" -> core.setWifi(str("ssid"), str("pass"))
            else -> throw ProtocolException("no such request $path")
        }
        return "{}"
    }

    fun stop() {
        server.stop(0)
        ticker.cancel()
    }

    companion object {
        const val FIRMWARE = "standin-1.0.0"
    }
}

/** args: board id (default d1_mini) and port (default 8080). */
fun main(args: Array<String>) {
    val board = WifiBoard(args.getOrElse(0) { "d1_mini" }, args.getOrElse(1) { "8080" }.toInt())
    println("Stand-in ${args.getOrElse(0) { "d1_mini" }} board on http://127.0.0.1:${board.port}")
}
