/*
 * Compile-time caps for config size, step count, nesting depth, waits, repeats and PWM range.
 */
package com.lanlano.app.core

/** Sizing limits for configs. */
object Limits {
    const val MAX_PROGRAMS = 8
    const val MAX_STEPS = 48
    const val MAX_DEPTH = 4
    const val MAX_CONFIG_BYTES = 10_000
    const val MAX_WAIT_MS = 60L * 60 * 1000 // 1 hour
    const val MIN_WAIT_MS = 1L
    const val PWM_MAX = 1023
    const val GRID_COLS = 4
    const val MAX_REPEAT = 10_000
}
