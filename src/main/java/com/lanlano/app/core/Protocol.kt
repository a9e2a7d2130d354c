/*
 * The JSON spoken with the Lanlano firmware: the project turned into a wire config and back, the
 * board's info and state answers, its error answer and the bodies of its commands. Text that can't
 * be read comes out as a ProtocolException.
 */
package com.lanlano.app.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Holds no state: every function works only on its arguments, and the private helpers at the end
 * turn missing keys, wrong shapes and wrong types into a ProtocolException.
 */
object Protocol {

    /**
     * Each step is sent with all five wire fields, but only the fields its op uses keep their
     * values. For example, a WAIT step with ms 500 and value 300 goes out as v 0, ms 500, n 0.
     */
    fun toWire(step: Step) = WireStep(
        op = step.op.wire,
        gpio = step.gpio,
        v = when (step.op) {
            // SET_HIGH and IF_HIGH carry the level 1. Every op other than these two and PWM
            // carries 0 in v.
            Op.SET_HIGH, Op.IF_HIGH -> 1
            // The PWM value goes out exactly as stored, with no clamping here.
            Op.PWM -> step.value
            else -> 0
        },
        ms = if (step.op == Op.WAIT) step.ms else 0,
        n = if (step.op == Op.REPEAT) step.count else 0,
    )

    /**
     * Pins whose mode is UNUSED are left out, so the config lists only the pins in use, and
     * initialHigh becomes an init of 1 or 0. Every program is kept, with its steps in stored
     * order.
     */
    fun toWire(project: Project) = WireConfig(
        pins = project.pins.filter { it.mode != PinMode.UNUSED }
            .map { WirePin(it.gpio, it.mode, if (it.initialHigh) 1 else 0) },
        programs = project.programs.map { p -> WireProgram(p.id, p.steps.map { toWire(it) }) },
    )

    /**
     * Writes the same keys that decodeConfig reads back, with the mode as its wire name, so a
     * config survives an encode and decode round trip unchanged.
     */
    fun encodeConfig(config: WireConfig): String = buildJsonObject {
        putJsonArray("pins") {
            config.pins.forEach { p ->
                addJsonObject { put("gpio", p.gpio); put("mode", p.mode.wire); put("init", p.init) }
            }
        }
        putJsonArray("programs") {
            config.programs.forEach { p ->
                addJsonObject {
                    put("id", p.id)
                    putJsonArray("steps") {
                        p.steps.forEach { s ->
                            addJsonObject {
                                // All five keys are written even when they are 0, because
                                // decodeConfig treats any missing key as an error.
                                put("op", s.op); put("gpio", s.gpio); put("v", s.v); put("ms", s.ms); put("n", s.n)
                            }
                        }
                    }
                }
            }
        }
    }.toString()

    /** Reads a config for [board]; an unknown mode or op, or a mode the pin can't run, is refused. */
    fun decodeConfig(text: String, board: BoardDef): WireConfig = read(text) { o ->
        val ops = Op.entries.map { it.wire }.toSet()
        // The pins and programs keys must both be present, even if they are empty lists. Pins are
        // checked against the board before any program is read.
        WireConfig(
            pins = o.list("pins").map { p ->
                val gpio = p.int("gpio")
                // PinMode.fromWire returns null for a name it doesn't know. That is turned into an
                // error that quotes the name.
                val mode = PinMode.fromWire(p.string("mode"))
                    ?: throw ProtocolException("unknown mode \"${p.string("mode")}\"")
                // The pin's mode must also suit this board, so a config made for another board can
                // be refused here even when its mode names are valid.
                if (!board.supports(gpio, mode)) throw ProtocolException("GPIO$gpio cannot be ${mode.wire}")
                WirePin(gpio, mode, p.int("init"))
            },
            programs = o.list("programs").map { p ->
                WireProgram(p.int("id"), p.list("steps").map { s ->
                    val op = s.string("op")
                    // The op is kept as its wire string and is only checked against the known set.
                    // The values in v, ms and n are not range-checked.
                    if (op !in ops) throw ProtocolException("unknown op \"$op\"")
                    // ms is read as a long to match WireStep.ms. The other numbers are read as
                    // ints.
                    WireStep(op, s.int("gpio"), s.int("v"), s.field("ms").jsonPrimitive.long, s.int("n"))
                })
            },
        )
    }

    /**
     * All seven keys are required. A missing one stops the whole read with a ProtocolException
     * that names the key.
     */
    fun decodeInfo(text: String): DeviceInfo = read(text) { o ->
        DeviceInfo(
            device = o.string("device"),
            firmware = o.string("firmware"),
            proto = o.int("proto"),
            board = o.string("board"),
            chipId = o.string("chipId"),
            ssid = o.string("ssid"),
            simulated = o.field("simulated").jsonPrimitive.boolean,
        )
    }

    /**
     * Pins are keyed by gpio, so if the board repeats a gpio, the last entry wins. running is an
     * array of program ids; it is read with jsonArray rather than list() because its items are
     * numbers, not objects, and duplicates collapse in the set.
     */
    fun decodeState(text: String): DeviceState = read(text) { o ->
        DeviceState(
            uptimeMs = o.field("uptimeMs").jsonPrimitive.long,
            pins = o.list("pins").associate { p ->
                val mode = PinMode.fromWire(p.string("mode"))
                    ?: throw ProtocolException("unknown mode \"${p.string("mode")}\"")
                // The pin's value is kept as the board reports it, with no range check.
                p.int("gpio") to PinLive(mode, p.int("value"))
            },
            a0 = o.int("a0"),
            running = o.field("running").jsonArray.map { it.jsonPrimitive.int }.toSet(),
        )
    }

    /** The message of the board's error answer `{"error": "..."}`, or null. */
    fun errorOf(text: String): String? =
        runCatching { Json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()

    /** A command's JSON body, e.g. command("gpio" to 5, "v" to 1). */
    fun command(vararg pairs: Pair<String, Any>): String = JsonObject(
        pairs.associate { (k, v) ->
            k to when (v) {
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        },
    ).toString()

    /**
     * Catches both kinds of failure and tags them: text that doesn't parse becomes "unreadable
     * JSON", and parsed JSON of the wrong shape becomes "unexpected JSON".
     */
    private fun <T> read(text: String, block: (JsonObject) -> T): T = try {
        // A top-level array or primitive makes jsonObject throw IllegalArgumentException, so it
        // ends up as "unexpected JSON".
        block(Json.parseToJsonElement(text).jsonObject)
    } catch (e: SerializationException) {
        throw ProtocolException("unreadable JSON: ${e.message}")
    } catch (e: IllegalArgumentException) {
        throw ProtocolException("unexpected JSON: ${e.message}")
    }

    /**
     * An absent key is reported by name. A key whose value is JSON null is present, so it passes
     * this check.
     */
    private fun JsonObject.field(key: String) = this[key] ?: throw ProtocolException("missing \"$key\"")
    private fun JsonObject.int(key: String) = field(key).jsonPrimitive.int
    private fun JsonObject.string(key: String) = field(key).jsonPrimitive.content
    /**
     * A value that is not an array is refused here. An array item that is not an object makes
     * jsonObject throw, and read turns that into "unexpected JSON".
     */
    private fun JsonObject.list(key: String) = (field(key) as? JsonArray ?: throw ProtocolException("\"$key\" is not a list"))
        .map { it.jsonObject }
}
