/*
 * Describes one board: outline size, pins, drawn parts and the capacity limits of its automaton
 * and configuration. Pins are looked up by label or GPIO with a linear scan. supports chains that
 * lookup with modesFor, so an unknown GPIO or a non-configurable pin supports no mode. xOn mirrors
 * back-face abscissas across widthMm, so an x of 4 on a board 30 wide becomes 26.
 */
package com.lanlano.app.core

/** Description d'une carte. */
data class BoardDef(
    val id: String,
    val name: String,
    val chip: String,
    val widthMm: Float,
    val heightMm: Float,
    val logicVolts: String,
    val pins: List<PinDef>,
    val parts: List<BoardPart>,
    val notes: List<String>,
    // --- Famille / génération et limites de capacité.
    // Valeurs par défaut = ESP8266 (D1 mini).
    val family: Family = Family.ESP8266,
    /** FQBN de la carte. */
    val fqbn: String = "esp8266:esp8266:d1_mini",
    /** Nom de la carte dans l'IDE. */
    val ideBoardName: String = "LOLIN(WEMOS) D1 R2 & mini",
    /** Asset de firmware ; null = aucun. */
    val firmwareAsset: String? = null,
    /** Capacité d'automate (programmes / étapes) et taille max de la configuration. */
    val maxPrograms: Int = Limits.MAX_PROGRAMS,
    val maxSteps: Int = Limits.MAX_STEPS,
    val maxConfigBytes: Int = Limits.MAX_CONFIG_BYTES,
    /** null = pas de plafond de broches PWM, sinon plafond. */
    val maxPwmPins: Int? = null,
    /** Couleurs ARGB du PCB (face + verso). */
    val pcbTop: Long = 0xFF2569B2,
    val pcbBottom: Long = 0xFF163F73,
    /** Note sur le PWM. Vide = rien de spécial. */
    val pwmNote: String = "",
) {
    /** Nom E/S canonique d'un GPIO : "GPIO5". */
    fun io(gpio: Int) = "GPIO$gpio"

    /**
     * Returns the first pin with that label, or null; a later pin with a duplicate label is never
     * found.
     */
    fun pin(label: String): PinDef? = pins.firstOrNull { it.label == label }
    /**
     * Pins built with a null gpio, such as power and ground, never match, since the argument is a
     * non-null Int.
     */
    fun pinByGpio(gpio: Int): PinDef? = pins.firstOrNull { it.gpio == gpio }

    /** Libellé lisible d'un GPIO, ex. "D1 (GPIO5)". */
    fun gpioName(gpio: Int): String =
        pinByGpio(gpio)?.let { "${it.label} (${io(gpio)})" } ?: io(gpio)

    /** Convertit une abscisse face-locale en abscisse corps-locale. */
    fun xOn(face: Face, xFront: Float): Float =
        if (face == Face.FRONT) xFront else widthMm - xFront

    /** Modes que supporte cette broche ; liste vide = elle ne se configure pas. */
    fun modesFor(pin: PinDef): List<PinMode> {
        // Not even UNUSED is offered here, so every mode is rejected for such a pin.
        if (!pin.configurable) return emptyList()
        return buildList {
            // UNUSED always comes first and the order below is fixed; with ESP_IO caps the list is
            // UNUSED, INPUT, INPUT_PULLUP, OUTPUT, PWM.
            add(PinMode.UNUSED)
            if (Cap.DIGITAL_IN in pin.caps) add(PinMode.INPUT)
            if (Cap.PULLUP in pin.caps) add(PinMode.INPUT_PULLUP)
            if (Cap.PULLDOWN in pin.caps) add(PinMode.INPUT_PULLDOWN)
            if (Cap.DIGITAL_OUT in pin.caps) add(PinMode.OUTPUT)
            if (Cap.PWM in pin.caps) add(PinMode.PWM)
            if (Cap.ANALOG_IN in pin.caps) add(PinMode.ANALOG)
        }
    }

    /** Cette carte peut-elle supporter ce mode sur ce GPIO ? */
    fun supports(gpio: Int, mode: PinMode): Boolean =
        pinByGpio(gpio)?.let { mode in modesFor(it) } ?: false
}
