/*
 * Simulates a device for one board. applyConfig decodes a configuration into a pin table and a set
 * of step programs. run starts a program, and tick then advances every running program in virtual
 * time, changing pin values as it goes. Manual commands change only configured outputs of the
 * matching mode, and state reports the pins, the A0 level and the running program ids. Call
 * applyConfig before run, because run only knows programs from the last configuration.
 */
package com.lanlano.app.core

import kotlin.collections.ArrayDeque

/**
 * A stateful device simulator.
 *
 * The mutating calls are synchronized, so one instance may be shared between threads.
 * Waits are simulated in virtual time: every tick runs at most [STEPS_PER_TICK] steps
 * of each running program.
 */
class DeviceCore(private val board: BoardDef) {

    /**
     * `init` keeps the configured initial value so stopAll can restore OUTPUT pins to it.
     */
    private class Pin(var mode: PinMode, var value: Int, val init: Int)
    /**
     * repeat frames hold the first body index and the iterations left. if frames use remaining -1
     * so that their end always pops them.
     */
    private class Frame(val start: Int, var remaining: Int)
    /**
     * `waitUntil` is an absolute virtual time, and the program executes nothing while `now` is
     * below it.
     */
    private class Run(val steps: List<WireStep>) {
        var pc = 0
        var waitUntil = 0L
        val stack = ArrayDeque<Frame>()
    }

    /** Analog level of the A0 input (0..1023). */
    var a0: Int = 0

    private val pins = sortedMapOf<Int, Pin>()
    private var programs = mapOf<Int, List<WireStep>>()
    /**
     * Kept sorted, so tick advances programs in ascending id order within each call.
     */
    private val runs = sortedMapOf<Int, Run>()
    var ssid = "Lanlano-SIM"
        private set

    @Synchronized
    fun applyConfig(text: String) {
        // Nothing is cleared until decoding returns, so a configuration that makes decoding throw
        // leaves the previous state in place.
        val config = Protocol.decodeConfig(text, board)
        runs.clear()
        pins.clear()
        for (p in config.pins) {
            // Only OUTPUT pins start at their configured value. PWM and input pins start at 0.
            val init = if (p.mode == PinMode.OUTPUT) p.init else 0
            pins[p.gpio] = Pin(p.mode, init, p.init)
        }
        // If two programs share an id, associateBy keeps the last one.
        programs = config.programs.associateBy({ it.id }, { it.steps })
    }

    @Synchronized
    fun run(id: Int, now: Long) {
        val steps = programs[id] ?: throw ProtocolException("unknown program $id")
        // Running an id that is already running replaces its Run and restarts it at step 0. The
        // tick then executes its first steps straight away.
        runs[id] = Run(steps)
        tick(now)
    }

    @Synchronized
    fun stop(id: Int) { runs.remove(id) }

    /** Emergency stop: cancel all programs and reset configured outputs. */
    @Synchronized
    fun stopAll() {
        runs.clear()
        for (p in pins.values) {
            // Input pins keep their values. PWM pins go back to 0.
            if (p.mode.isOutput) p.value = if (p.mode == PinMode.OUTPUT) p.init else 0
        }
    }

    // ── manual commands (configured outputs only) ───────────────────────────────────

    @Synchronized
    fun setPin(gpio: Int, v: Int) {
        // The mode check runs before the value check, so an unconfigured pin reports that error
        // first.
        val p = output(gpio, PinMode.OUTPUT)
        if (v != 0 && v != 1) throw ProtocolException("v must be 0 or 1")
        p.value = v
    }

    @Synchronized
    fun toggle(gpio: Int) {
        val p = output(gpio, PinMode.OUTPUT)
        // 1 - value flips 0 to 1 and 1 to 0.
        p.value = 1 - p.value
    }

    @Synchronized
    fun setPwm(gpio: Int, v: Int) {
        val p = output(gpio, PinMode.PWM)
        if (v !in 0..Limits.PWM_MAX) throw ProtocolException("pwm value out of range")
        p.value = v
    }

    @Synchronized
    fun setWifi(newSsid: String, password: String) {
        if (newSsid.isEmpty() || newSsid.length > 32) {
            throw ProtocolException("ssid must be 1 to 32 characters")
        }
        if (password.length !in 8..63) throw ProtocolException("password must be 8 to 63 characters")
        // The ssid changes only after both the ssid and password checks pass. The password is
        // validated but not stored.
        ssid = newSsid
    }

    /** Simulation-only convenience: set the level the wiring would apply to an input. */
    @Synchronized
    fun setSimulatedInput(gpio: Int, v: Int) {
        // Unconfigured GPIOs are ignored. Inputs become 1 for any nonzero v, analog values are
        // clamped (for example, 2000 becomes 1023), and outputs are left unchanged.
        val p = pins[gpio] ?: return
        if (p.mode.isInput) p.value = if (v != 0) 1 else 0
        else if (p.mode == PinMode.ANALOG) p.value = v.coerceIn(0, 1023)
    }

    private fun output(gpio: Int, mode: PinMode): Pin {
        val p = pins[gpio] ?: throw ProtocolException("GPIO$gpio is not configured")
        if (p.mode != mode) throw ProtocolException("GPIO$gpio is not configured as ${mode.wire}")
        return p
    }

    // ── virtual-time engine ─────────────────────────────────────────────────────────

    @Synchronized
    fun tick(now: Long) {
        // Finished ids are collected and removed after the loop, because removing entries from
        // runs while iterating it would throw.
        val finished = ArrayList<Int>()
        for ((id, run) in runs) {
            // Each program gets up to 64 steps per tick. For example, a wait of 500 at now = 1000
            // sets waitUntil to 1500 and stops the loop, and the program resumes on the first tick
            // with now ≥ 1500. Waits count from the tick's now, so coarse ticks stretch them.
            var budget = STEPS_PER_TICK
            while (budget-- > 0 && now >= run.waitUntil) {
                // Finishing is detected on the step after the last one, which may come in a later
                // tick if the budget ran out.
                if (run.pc >= run.steps.size) {
                    finished += id
                    break
                }
                // set, toggle and pwm skip unconfigured GPIOs but still advance, and they do not
                // check the pin's mode.
                val s = run.steps[run.pc]
                when (s.op) {
                    "set" -> { pins[s.gpio]?.value = s.v; run.pc++ }
                    "toggle" -> { pins[s.gpio]?.let { it.value = 1 - it.value }; run.pc++ }
                    "pwm" -> { pins[s.gpio]?.value = s.v; run.pc++ }
                    "wait" -> { run.waitUntil = now + s.ms; run.pc++ }
                    "repeat" -> { run.stack.addLast(Frame(run.pc + 1, s.n)); run.pc++ }
                    "end" -> {
                        val top = run.stack.lastOrNull()
                        // With repeat 3 the frame starts at 3, so end jumps back twice (3→2, 2→1)
                        // and then pops it, and the body runs three times. With n of 0 or 1 the
                        // body runs once.
                        if (top != null && top.remaining > 1) {
                            top.remaining--
                            run.pc = top.start // loop back — costs no virtual time
                        } else {
                            // Besides closing a finished repeat, this pops an if frame (remaining
                            // -1). An end with an empty stack just advances.
                            run.stack.removeLastOrNull()
                            run.pc++
                        }
                    }
                    "if" -> {
                        // An unconfigured pin reads as 0.
                        val actual = pins[s.gpio]?.value ?: 0
                        if (actual == s.v) {
                            // This dummy frame lets the block's end pop something, keeping the
                            // stack balanced with repeat frames.
                            run.stack.addLast(Frame(0, -1))
                            run.pc++
                        } else run.pc = matchingEnd(run.steps, run.pc) + 1
                    }
                    else -> run.pc++ // unknown ops are skipped
                }
            }
        }
        for (id in finished) runs.remove(id)
    }

    /** Index of the `end` that closes the block opened at [from], or the step count if none. */
    private fun matchingEnd(steps: List<WireStep>, from: Int): Int {
        // The scan starts at the opening step itself, so depth reaches 1 there and nested blocks
        // are balanced out before the match.
        var depth = 0
        for (i in from until steps.size) {
            when (steps[i].op) {
                "repeat", "if" -> depth++
                "end" -> { depth--; if (depth == 0) return i }
            }
        }
        // With no matching end, the caller's pc becomes steps.size + 1, so the program finishes on
        // its next step.
        return steps.size
    }

    // ── state + discovery ───────────────────────────────────────────────────────────

    @Synchronized
    fun state(now: Long) = DeviceState(
        uptimeMs = now,
        pins = pins.mapValues { PinLive(it.value.mode, it.value.value) },
        a0 = a0,
        running = runs.keys.toSet(),
    )

    /**
     * Not synchronized. It reads ssid without the lock.
     */
    fun info() = DeviceInfo(
        device = "lanlano",
        firmware = "sim-1.0.0",
        proto = 1,
        board = board.id,
        chipId = "SIMULATED",
        ssid = ssid,
        simulated = true,
    )

    companion object {
        const val STEPS_PER_TICK = 64
    }
}
