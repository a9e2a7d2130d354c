/*
 * Describes the board as plain data that a BoardDef carries. It holds a pin list, with each pin's
 * capability set, position in millimetres, description and warnings, and a list of part rectangles
 * for the front and back faces. Each pin sits at a column x (LEFT or RIGHT) and a row y worked out
 * as TOP plus the row index times PITCH. The capability set is what limits which modes are offered
 * for a pin, so changing a set changes what can be configured. Everything is gathered into the
 * public `def`, which is built once when the object is first used.
 */
package com.lanlano.app.core

/**
 * The Wemos D1 mini as documented data.
 *
 * ## Safety contract
 *  - Pins are strictly 3.3 V.
 *  - Modes are filtered by [Cap]: A0 can read (10-bit, 0–1023 = the full 0–3.2 V range of
 *    D1 minis, thanks to the on-board divider) and cannot write — not as a pin, not as a
 *    PWM channel. D0 has no internal pull-up (only a pull-down), so a pull-up is never
 *    offered there. D8's internal pull-up is not offered either: it cannot beat the
 *    board's own 10 kΩ pull-down.
 *  - Boot strapping pins and their on-board pulls are surfaced in the pin warnings.
 */
object D1Mini {

    /**
     * Row n sits at TOP + n * PITCH. For example, row 7 (3V3 on the left, 5V on the right) lands
     * at 12.60 + 7 * 2.54 = 30.38.
     */
    private const val PITCH = 2.54f // mm between adjacent pin rows
    private const val TOP = 12.60f  // y of row 0
    /**
     * Both columns share the row formula and differ only in x, so a left and a right pin with the
     * same row index line up horizontally.
     */
    private const val LEFT = 1.50f  // x of the left (digital) row
    /**
     * At 24.10 this column stays inside the 25.6 board width.
     */
    private const val RIGHT = 24.10f // x of the right row

    /**
     * This is the full capability set given to the ordinary GPIOs (D1, D2, D3, D4, D5, D6, D7). D0
     * and D8 get hand-written subsets instead. D0 swaps PULLUP for PULLDOWN and has no PWM, and D8
     * has no PULLUP.
     */
    private val IO = setOf(Cap.DIGITAL_IN, Cap.PULLUP, Cap.DIGITAL_OUT, Cap.PWM)

    /**
     * Each entry lists, in order: label, GPIO number or null, kind, capability set, x, y,
     * description, an optional warnings list and an optional alt label. An empty capability set
     * makes a pin unconfigurable, including TX and RX even though they carry GPIO numbers. Entries
     * run down the left column and then down the right, each using rows 0 to 7.
     */
    private val pins = listOf(
        // ── left column: digital side ──────────────────────────────────────────────
        PinDef("RST", null, PinKind.RESET, emptySet(), LEFT, TOP + 0 * PITCH,
            "Reset. Pull to GND briefly to restart the ESP8266.",
            listOf("Not a GPIO. It cannot be configured or used in programs.")),
        PinDef("A0", 17, PinKind.ANALOG, setOf(Cap.ANALOG_IN), LEFT, TOP + 1 * PITCH,
            "The only analog input. 10-bit reading, 0 to 1023.",
            listOf(
                "Analog input only. It cannot be used as a digital pin or an output.",
                "The D1 mini has an on-board voltage divider, so the range is 0 to about " +
                    "3.2 V. Never apply more than 3.3 V.",
            ), alt = "ADC0 (TOUT)"),
        PinDef("D0", 16, PinKind.GPIO, setOf(Cap.DIGITAL_IN, Cap.PULLDOWN, Cap.DIGITAL_OUT),
            LEFT, TOP + 2 * PITCH,
            "Digital input or output. A special pin wired to the RTC part of the chip.",
            listOf(
                "No internal pull-up. It has an internal pull-down instead.",
                "No interrupts, and Lanlano does not offer PWM on this pin.",
                "It is HIGH for a moment at boot. Connecting D0 to RST is used for " +
                    "deep-sleep wake-up.",
            ), alt = "WAKE"),
        PinDef("D5", 14, PinKind.GPIO, IO, LEFT, TOP + 3 * PITCH,
            "General-purpose pin. A safe first choice.", alt = "SPI SCK"),
        PinDef("D6", 12, PinKind.GPIO, IO, LEFT, TOP + 4 * PITCH,
            "General-purpose pin. A safe first choice.", alt = "SPI MISO"),
        PinDef("D7", 13, PinKind.GPIO, IO, LEFT, TOP + 5 * PITCH,
            "General-purpose pin. A safe first choice.", alt = "SPI MOSI"),
        PinDef("D8", 15, PinKind.GPIO, setOf(Cap.DIGITAL_IN, Cap.DIGITAL_OUT, Cap.PWM),
            LEFT, TOP + 6 * PITCH,
            "Usable as an output. As an input it always rests LOW.",
            listOf(
                "Boot strapping pin with a 10 kΩ pull-down on the board. The ESP will not " +
                    "boot if this pin is held HIGH at power-up.",
                "The internal pull-up is not offered: it cannot beat the on-board pull-down.",
            ), alt = "SPI SS"),
        PinDef("3V3", null, PinKind.POWER, emptySet(), LEFT, TOP + 7 * PITCH,
            "3.3 V output from the on-board regulator."),

        // ── right column ───────────────────────────────────────────────────────────
        PinDef("TX", 1, PinKind.SERIAL, emptySet(), RIGHT, TOP + 0 * PITCH,
            "Serial transmit. Shared with the USB port.",
            listOf(
                "Reserved by Lanlano for USB serial and firmware flashing, so it cannot be " +
                    "configured.",
                "It prints boot messages at power-up, and the ESP will not boot if it is " +
                    "held LOW.",
            ), alt = "UART0 TXD"),
        PinDef("RX", 3, PinKind.SERIAL, emptySet(), RIGHT, TOP + 1 * PITCH,
            "Serial receive. Shared with the USB port.",
            listOf("Reserved by Lanlano for USB serial and firmware flashing, so it cannot be " +
                "configured."), alt = "UART0 RXD"),
        PinDef("D1", 5, PinKind.GPIO, IO, RIGHT, TOP + 2 * PITCH,
            "General-purpose pin. The safest choice for outputs.", alt = "I2C SCL"),
        PinDef("D2", 4, PinKind.GPIO, IO, RIGHT, TOP + 3 * PITCH,
            "General-purpose pin. The safest choice for outputs.", alt = "I2C SDA"),
        PinDef("D3", 0, PinKind.GPIO, IO, RIGHT, TOP + 4 * PITCH,
            "Usable with care. It decides the boot mode at power-up.",
            listOf(
                "Boot strapping pin with a 10 kΩ pull-up on the board. If it is held LOW " +
                    "at power-up the ESP enters flashing mode and your project will not " +
                    "start.",
                "Do not connect anything that pulls this pin LOW while the board powers up.",
            ), alt = "FLASH"),
        PinDef("D4", 2, PinKind.GPIO, IO, RIGHT, TOP + 5 * PITCH,
            "Wired to the blue on-board LED. The LED lights when the pin is LOW.",
            listOf(
                "Boot strapping pin with a 10 kΩ pull-up on the board. The ESP will not " +
                    "boot if this pin is held LOW at power-up.",
                "The on-board LED is active-LOW: LOW = on, HIGH = off.",
            ), alt = "LED, UART1 TXD"),
        PinDef("G", null, PinKind.GROUND, emptySet(), RIGHT, TOP + 6 * PITCH,
            "Ground."),
        PinDef("5V", null, PinKind.POWER, emptySet(), RIGHT, TOP + 7 * PITCH,
            "5 V from USB (or a 5 V supply input).",
            listOf("The GPIO pins are 3.3 V only. Never connect 5 V to a GPIO.")),
    )

    /** Board outline, mm. Pin columns run top to bottom; x = 1.50 (left) and 24.10 (right). */
    private const val boardWidth = 25.6f
    /**
     * The last pin row is at y 30.38, so 34.2 leaves room below it. The USB part's 28.4 + 5.8 ends
     * exactly at this height, flush with the bottom edge.
     */
    private const val boardHeight = 34.2f

    /**
     * Each part gives a face, a shape, x, y, width and height in the same millimetre frame as the
     * pins, plus an optional label. On the front, the antenna (y 1.0 to 6.2) and the shield (y 7.6
     * to 23.2) both fit inside the module rectangle (x 4.8 to 20.8, y 0.4 to 24.4).
     */
    private val parts = listOf(
        // ── front face ──────────────────────────────────────────────────────────────
        BoardPart(Face.FRONT, PartShape.MODULE, 4.8f, 0.4f, 16.0f, 24.0f),
        BoardPart(Face.FRONT, PartShape.ANTENNA, 5.8f, 1.0f, 14.0f, 5.2f),
        BoardPart(Face.FRONT, PartShape.SHIELD, 5.8f, 7.6f, 14.0f, 15.6f, label = "ESP-12F"),
        BoardPart(Face.FRONT, PartShape.SMALL, 9.0f, 26.5f, 2.0f, 1.2f),
        BoardPart(Face.FRONT, PartShape.SMALL, 14.5f, 26.5f, 2.0f, 1.2f),
        // ── back face ───────────────────────────────────────────────────────────────
        BoardPart(Face.BACK, PartShape.USB, 9.0f, 28.4f, 7.6f, 5.8f, label = "USB"),
        BoardPart(Face.BACK, PartShape.CHIP, 7.3f, 12.0f, 10.0f, 5.0f, label = "CH340"),
        BoardPart(Face.BACK, PartShape.CHIP, 10.5f, 21.0f, 4.6f, 3.6f, label = "REG"),
        BoardPart(Face.BACK, PartShape.BUTTON, 18.6f, 28.6f, 3.4f, 4.6f, label = "RST"),
        BoardPart(Face.BACK, PartShape.SMALL, 7.0f, 7.0f, 2.0f, 1.2f),
        BoardPart(Face.BACK, PartShape.SMALL, 16.0f, 7.0f, 2.0f, 1.2f),
    )

    /**
     * This is the only public member. Its pwmNote range of 0 to 1023 matches the range
     * DeviceCore.setPwm accepts. The firmware path is a relative string that is stored and not
     * resolved here.
     */
    val def = BoardDef(
        id = "d1_mini",
        name = "Wemos D1 mini",
        chip = "ESP8266 / ESP-12F",
        widthMm = boardWidth,
        heightMm = boardHeight,
        logicVolts = "3.3 V",
        pins = pins,
        parts = parts,
        notes = listOf(
            "All GPIO pins use 3.3 V logic and are not 5 V tolerant.",
            "Keep the load on a single GPIO to about 12 mA. Use a transistor or relay module " +
                "for anything bigger.",
            "GPIO6 to GPIO11 are wired to the flash memory inside the module. They are not " +
                "on the headers and are never offered.",
            "D3, D4 and D8 select the boot mode at power-up. See the warning on each pin.",
        ),
        firmwareAsset = "firmware/lanlano_d1_mini.bin",
        pwmNote = "PWM value 0 to 1023 (0 = off, 1023 = fully on), about 1 kHz. Starts at 0.",
    )
}
