/*
 * Describes the 30-pin ESP32 board as one BoardDef value: outline size, two pin columns, drawn
 * parts, board-wide notes and PWM settings. Each pin row pairs a label and GPIO number (null for
 * EN and the power pins) with a kind, a capability set, a summary and optional warnings.
 * Capability sets are shared constants combined with set plus and minus, so what a pin allows
 * stays in step with what its warnings say. The left and right lists are laid out by column, left
 * first, and joined into the board's single pin list. All of it is built once, when the object is
 * first accessed.
 */
package com.lanlano.app.core

/**
 * Pin map of the standard ESP32-WROOM "DOIT DevKit v1" (the common 30-pin board).
 */
object Esp32DevKit {

    /**
     * Board width in millimetres; it also fixes the right column's x position, so changing it
     * moves those pins.
     */
    private const val W = 28.3f
    /**
     * Board height in millimetres, passed only to the BoardDef.
     */
    private const val H = 51.6f

    /**
     * Capabilities of an ordinary GPIO pin, with no ANALOG_IN, so a pin built from IO alone (such
     * as D25) offers no analog reading, which matches its ADC2 warning. ADC1 pins use IO +
     * Cap.ANALOG_IN, and D12 uses IO - Cap.PULLUP to match its "Pull-up is not offered" warning.
     * Both operations make new sets and leave IO unchanged.
     */
    private val IO = setOf(Cap.DIGITAL_IN, Cap.PULLUP, Cap.PULLDOWN, Cap.DIGITAL_OUT, Cap.PWM)
    /**
     * Used for GPIO 34, 35, 36 and 39: it has no output, PWM, pull-up or pull-down, so only
     * digital and analog reads are offered, as their "Input only" warnings state.
     */
    private val INPUT_ONLY = setOf(Cap.DIGITAL_IN, Cap.ANALOG_IN)

    /**
     * Summary shared by the plain general-purpose pins, so identical pins read the same.
     */
    private const val SAFE = "General-purpose pin. Input, output, PWM."
    /**
     * Warning added to the list of every ADC2 pin (D25, D26, D27, D14, D12, D13, D4, D2, D15) to
     * explain why none of them carries ANALOG_IN.
     */
    private const val ADC2 =
        "Analog input is not offered: this pin is on ADC2, which stops working while Wi-Fi is on."

    // ── Left column (top edge → bottom near the USB connector) ──
    private val left: List<PinDef> = listOf(
        p("EN", null, PinKind.RESET, emptySet(), "Enable / reset, wired to the EN button."),
        // 36 (VP) and 39 (VN) are input only.
        p("VP", 36, PinKind.GPIO, INPUT_ONLY, "Input only. Analog input (ADC1).",
            listOf("Input only: no output, no pull-up or pull-down."), "SENSOR_VP"),
        p("VN", 39, PinKind.GPIO, INPUT_ONLY, "Input only. Analog input (ADC1).",
            listOf("Input only: no output, no pull-up or pull-down."), "SENSOR_VN"),
        p("D34", 34, PinKind.GPIO, INPUT_ONLY, "Input only. Analog input (ADC1).",
            listOf("Input only: no output, no pull-up or pull-down.")),
        p("D35", 35, PinKind.GPIO, INPUT_ONLY, "Input only. Analog input (ADC1).",
            listOf("Input only: no output, no pull-up or pull-down.")),
        p("D32", 32, PinKind.GPIO, IO + Cap.ANALOG_IN, "General-purpose pin with analog input (ADC1)."),
        p("D33", 33, PinKind.GPIO, IO + Cap.ANALOG_IN, "General-purpose pin with analog input (ADC1)."),
        p("D25", 25, PinKind.GPIO, IO, SAFE, listOf(ADC2), "DAC1"),
        p("D26", 26, PinKind.GPIO, IO, SAFE, listOf(ADC2), "DAC2"),
        p("D27", 27, PinKind.GPIO, IO, SAFE, listOf(ADC2)),
        p("D14", 14, PinKind.GPIO, IO, "General-purpose pin.",
            listOf("Outputs a short PWM signal while the board boots.", ADC2)),
        p("D12", 12, PinKind.GPIO, IO - Cap.PULLUP, "Usable with care. Boot strapping pin.",
            listOf(
                "Must be LOW at power-up (it selects the flash voltage). If something pulls it HIGH at boot, the board will not start.",
                "Pull-up is not offered on this pin.",
                ADC2,
            )),
        p("D13", 13, PinKind.GPIO, IO, SAFE, listOf(ADC2)),
        power("GND", "Ground."),
        power("VIN", "5 V input (or the USB 5 V)."),
    )

    // ── Right column (top → bottom near the USB connector) ──
    private val right: List<PinDef> = listOf(
        p("D23", 23, PinKind.GPIO, IO, SAFE, alt = "SPI MOSI"),
        p("D22", 22, PinKind.GPIO, IO, SAFE, alt = "I2C SCL"),
        p("TX0", 1, PinKind.SERIAL, emptySet(), "Serial transmit, shared with the USB port.",
            listOf("Reserved for USB serial and firmware installation.")),
        p("RX0", 3, PinKind.SERIAL, emptySet(), "Serial receive, shared with the USB port.",
            listOf("Reserved for USB serial and firmware installation.")),
        p("D21", 21, PinKind.GPIO, IO, SAFE, alt = "I2C SDA"),
        p("D19", 19, PinKind.GPIO, IO, SAFE, alt = "SPI MISO"),
        p("D18", 18, PinKind.GPIO, IO, SAFE, alt = "SPI SCK"),
        p("D5", 5, PinKind.GPIO, IO, "Usable with care. Boot strapping pin.",
            listOf("Should be HIGH at power-up and outputs a short PWM signal while booting."),
            "SPI SS"),
        p("TX2", 17, PinKind.GPIO, IO, SAFE, alt = "UART2 TX"),
        p("RX2", 16, PinKind.GPIO, IO, SAFE, alt = "UART2 RX"),
        p("D4", 4, PinKind.GPIO, IO, SAFE, listOf(ADC2)),
        p("D2", 2, PinKind.GPIO, IO, "Wired to the blue on-board LED (lit when HIGH).",
            listOf("Boot strapping pin: must be LOW or unconnected when installing firmware.", ADC2)),
        p("D15", 15, PinKind.GPIO, IO, "Usable with care. Boot strapping pin.",
            listOf("Outputs a short PWM signal while booting. LOW at power-up silences the boot messages.", ADC2)),
        power("GND", "Ground."),
        power("3V3", "3.3 V output from the on-board regulator."),
    )

    /**
     * Must stay below left and right, because object properties initialise in declaration order
     * and both lists have to exist first. The right column's x is W - 1.45 = 26.85 mm. Fifteen
     * rows per column give the 30 pins named in the description. maxPwmPins = 16 matches the note
     * that at most 16 pins can be PWM outputs at once. The pin notes and per-pin warnings repeat
     * the limits encoded in the capability sets, so change both together.
     */
    val def = BoardDef(
        "esp32_devkit",
        "ESP32 DevKit v1",
        "ESP32-WROOM-32 (30 pins)",
        W,
        H,
        "3.3 V",
        // The right column mirrors the left one's 1.45 mm edge offset.
        column(1.45f, 13.6f, 2.54f, left) + column(W - 1.45f, 13.6f, 2.54f, right),
        listOf(
            BoardPart(Face.FRONT, PartShape.MODULE, 5.9f, 0.3f, 16.5f, 25.5f),
            BoardPart(Face.FRONT, PartShape.ANTENNA, 6.9f, 1.0f, 14.5f, 5.0f),
            BoardPart(Face.FRONT, PartShape.SHIELD, 7.4f, 7.8f, 13.5f, 16.5f, "ESP32"),
            BoardPart(Face.FRONT, PartShape.USB, 10.35f, 46.4f, 7.6f, 5.2f, "USB"),
            BoardPart(Face.FRONT, PartShape.BUTTON, 5.0f, 45.6f, 3.4f, 4.4f),
            BoardPart(Face.FRONT, PartShape.BUTTON, 19.9f, 45.6f, 3.4f, 4.4f),
            BoardPart(Face.FRONT, PartShape.LED, 9.0f, 40.5f, 1.6f, 1.0f),
            BoardPart(Face.FRONT, PartShape.LED, 17.7f, 40.5f, 1.6f, 1.0f),
            BoardPart(Face.FRONT, PartShape.CHIP, 10.15f, 30.0f, 8.0f, 5.0f, "CP2102"),
            BoardPart(Face.BACK, PartShape.CHIP, 11.85f, 37.0f, 4.6f, 3.6f, "REG"),
        ),
        listOf(
            "All GPIO pins use 3.3 V logic and are not 5 V tolerant.",
            "D34, D35, VP and VN are input only.",
            "Analog inputs (0 to 1023 in Lanlano) are only offered on ADC1 pins: D32, D33, D34, D35, VP, VN. ESP32 analog readings are not very linear near 0 V and 3.3 V.",
            "D2, D5, D12 and D15 select the boot mode at power-up. See each pin.",
            "At most 16 pins can be PWM outputs at the same time (the ESP32 has 16 PWM channels).",
            "Firmware for this board is installed from a computer (see firmware/README.md). Installing from the phone supports ESP8266 boards only for now.",
        ),
        Family.ESP32,
        "esp32:esp32:esp32doit-devkit-v1",
        "DOIT ESP32 DEVKIT V1",
        null,
        maxPwmPins = 16,
        pcbTop = 0xFF2E3238L,
        pcbBottom = 0xFF16181CL,
        pwmNote = "PWM value 0 to 1023 (0 = off, 1023 = fully on), about 1 kHz. Starts at 0.",
    )
}
