/*
 * Holds a serializable snapshot of a project: its board, pin settings, programs, widgets and
 * device settings, with lookups by GPIO number and program id.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String,
    val name: String,
    val boardId: String,
    val pins: List<PinConfig> = emptyList(),
    val programs: List<Program> = emptyList(),
    val widgets: List<Widget> = emptyList(),
    val device: DeviceSettings = DeviceSettings(),
    val updatedAt: Long = 0,
) {
    /**
     * Takes the first pin entry matching the GPIO, so later duplicates are ignored, and an
     * unlisted GPIO reads as UNUSED.
     */
    fun modeOf(gpio: Int): PinMode = pins.firstOrNull { it.gpio == gpio }?.mode ?: PinMode.UNUSED
    fun program(id: Int): Program? = programs.firstOrNull { it.id == id }
}
