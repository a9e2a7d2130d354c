/*
 * Describes the NodeMCU board as one BoardDef value, built from two ordered pin lists, one per
 * header side. Each entry pairs a label and an optional GPIO number with a pin kind, the
 * capabilities offered and help text. The helpers p, power and flash build the entries, and column
 * turns each list into placed pins that are joined into pins. Drawn parts, notes and Arduino build
 * settings complete the definition. Object properties initialize top to bottom, so left and right
 * must stay above def, which reads them.
 */
package com.lanlano.app.core

/** NodeMCU v2/v3 — ESP-12E module on a dev board. All pins 3.3 V logic. */
object NodeMcu {

    /**
     * Board outline in millimetres, passed as widthMm and heightMm. Part coordinates use the same
     * units, so the USB part at y 43.2 with height 5.4 ends exactly at 48.6.
     */
    private const val W = 25.6f
    private const val H = 48.6f

    /**
     * Left header, 15 entries, matching the right header's count. List order is what column uses
     * for placement, so inserting or removing an entry moves every pin after it. Entries without a
     * GPIO number, and those built by flash, get empty capability sets.
     */
    private val left = listOf(
        p("A0", 17, PinKind.ANALOG, setOf(Cap.ANALOG_IN),
            "The only analog input. 10-bit reading, 0 to 1023.",
            listOf("Analog input only.", "On-board voltage divider: range 0 to about 3.3 V. Never apply more than 3.3 V.")),
        p("RSV", null, PinKind.RESERVED, emptySet(), "Reserved. Not connected."),
        p("RSV", null, PinKind.RESERVED, emptySet(), "Reserved. Not connected."),
        flash("SD3", 10), flash("SD2", 9),
        p("SD1", null, PinKind.RESERVED, emptySet(), "Flash memory data line. Never use."),
        p("CMD", null, PinKind.RESERVED, emptySet(), "Flash memory command line. Never use."),
        p("SD0", null, PinKind.RESERVED, emptySet(), "Flash memory data line. Never use."),
        p("CLK", null, PinKind.RESERVED, emptySet(), "Flash memory clock. Never use."),
        power("GND", "Ground."),
        power("3V3", "3.3 V output from the on-board regulator."),
        p("EN", null, PinKind.RESET, emptySet(), "Chip enable. Pull LOW to switch the ESP8266 off."),
        p("RST", null, PinKind.RESET, emptySet(), "Reset. Pull to GND briefly to restart."),
        power("GND", "Ground."),
        power("VIN", "5 V input (or the USB 5 V).")
    )

    /**
     * Right header, also 15 entries. Capability sets carry each pin's restrictions: D0 gets
     * PULLDOWN instead of the shared ESP_IO set, D8 lists its own set with no pull-up, and RX and
     * TX get an empty set. The alt argument holds a secondary function label such as I2C SCL or
     * SPI MOSI.
     */
    private val right = listOf(
        p("D0", 16, PinKind.GPIO, setOf(Cap.DIGITAL_IN, Cap.PULLDOWN, Cap.DIGITAL_OUT),
            "Digital input or output. Special RTC pin.",
            listOf("No pull-up and no PWM; it has a pull-down instead.",
                "On many NodeMCU boards a second LED is wired here (lit when LOW)."),
            alt = "WAKE"),
        p("D1", 5, PinKind.GPIO, ESP_IO,
            "General-purpose pin. The safest choice for outputs.", alt = "I2C SCL"),
        p("D2", 4, PinKind.GPIO, ESP_IO,
            "General-purpose pin. The safest choice for outputs.", alt = "I2C SDA"),
        p("D3", 0, PinKind.GPIO, ESP_IO,
            "Usable with care. Wired to the FLASH button.",
            listOf("Boot strapping pin with a pull-up. If it is LOW at power-up the board waits for new firmware.")),
        p("D4", 2, PinKind.GPIO, ESP_IO,
            "Wired to the blue LED on the ESP-12E module (lit when LOW).",
            listOf("Boot strapping pin with a pull-up. Must not be LOW at power-up.")),
        power("3V3", "3.3 V output."),
        power("GND", "Ground."),
        p("D5", 14, PinKind.GPIO, ESP_IO,
            "General-purpose pin. A safe first choice.", alt = "SPI SCK"),
        p("D6", 12, PinKind.GPIO, ESP_IO,
            "General-purpose pin. A safe first choice.", alt = "SPI MISO"),
        p("D7", 13, PinKind.GPIO, ESP_IO,
            "General-purpose pin. A safe first choice.", alt = "SPI MOSI"),
        p("D8", 15, PinKind.GPIO, setOf(Cap.DIGITAL_IN, Cap.DIGITAL_OUT, Cap.PWM),
            "Usable as an output. As an input it rests LOW.",
            listOf("Boot strapping pin with a pull-down. The board will not boot if it is HIGH at power-up.",
                "Pull-up is not offered: it cannot beat the on-board pull-down."),
            alt = "SPI SS"),
        p("RX", 3, PinKind.SERIAL, emptySet(), "Serial receive, shared with the USB port.",
            listOf("Reserved for USB serial and firmware installation.")),
        p("TX", 1, PinKind.SERIAL, emptySet(), "Serial transmit, shared with the USB port.",
            listOf("Reserved for USB serial and firmware installation.")),
        power("GND", "Ground."),
        power("3V3", "3.3 V output.")
    )

    /**
     * Keeps the real GPIO number (SD3 is 10, SD2 is 9) while marking the pin RESERVED with no
     * capabilities and a warning note.
     */
    private fun flash(label: String, gpio: Int) = p(label, gpio, PinKind.RESERVED, emptySet(),
        "Wired to the flash memory inside the ESP-12E module.",
        listOf("Never use this pin: the board crashes if it is touched."))

    /**
     * Both columns get the same 9 and 2.54 arguments, and their first arguments sit equally far
     * from each edge, since 25.6 − 24.23 = 1.37. The fqbn uses the Arduino
     * vendor:architecture:board form, and ideBoardName is its readable name.
     */
    val def = BoardDef(
        id = "nodemcu",
        name = "NodeMCU v2 / v3",
        chip = "ESP8266 / ESP-12E",
        widthMm = W,
        heightMm = H,
        logicVolts = "3.3 V",
        pins = column(1.37f, 9f, 2.54f, left) + column(24.23f, 9f, 2.54f, right),
        parts = listOf(
            // The ESP-12E module.
            BoardPart(Face.FRONT, PartShape.MODULE, 4.8f, 0.4f, 16f, 24f),
            // The antenna at the top of the module.
            BoardPart(Face.FRONT, PartShape.ANTENNA, 5.8f, 1f, 14f, 5.2f),
            // The metal shield can labelled ESP-12E.
            BoardPart(Face.FRONT, PartShape.SHIELD, 5.8f, 7.6f, 14f, 15.6f, "ESP-12E"),
            // USB connector at the bottom.
            BoardPart(Face.FRONT, PartShape.USB, 9f, 43.2f, 7.6f, 5.4f, "USB"),
            BoardPart(Face.FRONT, PartShape.BUTTON, 4.4f, 41.4f, 3.4f, 4.6f),
            BoardPart(Face.FRONT, PartShape.BUTTON, 17.8f, 41.4f, 3.4f, 4.6f),
            // USB-serial bridge chip, above the USB connector.
            BoardPart(Face.FRONT, PartShape.CHIP, 8.3f, 30f, 9f, 5f, "CP2102"),
            // Voltage regulator on the back side.
            BoardPart(Face.BACK, PartShape.CHIP, 10.5f, 34f, 4.6f, 3.6f, "REG")
        ),
        notes = listOf(
            "All GPIO pins use 3.3 V logic and are not 5 V tolerant.",
            "Keep the load on a single GPIO to about 12 mA.",
            "SD2, SD3 and the other SD/CMD/CLK pins belong to the flash memory and are never offered.",
            "D3, D4 and D8 select the boot mode at power-up. The USB chip may be a CP2102 or a CH340."
        ),
        family = Family.ESP8266,
        fqbn = "esp8266:esp8266:nodemcuv2",
        ideBoardName = "NodeMCU 1.0 (ESP-12E Module)",
        firmwareAsset = "firmware/lanlano_nodemcu.bin",
        pcbTop = 0xFF3B4048,
        pcbBottom = 0xFF1F2328,
        pwmNote = "PWM value 0 to 1023 (0 = off, 1023 = fully on), about 1 kHz. Starts at 0."
    )
}
