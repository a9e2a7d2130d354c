/*
 * Describes a 44-pin ESP32-S3 N16R8 board as one BoardDef value, built from helper functions so
 * that most pin rows are a single call. io, adc and psram each build a GPIO pin whose label is the
 * GPIO number as text, differing only in capabilities, summary and warnings. Pins taken by the
 * octal PSRAM, the native USB port and the COM serial port get empty capability sets and a
 * RESERVED or SERIAL kind, so they are described but never offered. The two 22-row lists are laid
 * out as columns, left first, and joined into the board's pin list, which is built once when the
 * object is first accessed.
 */
package com.lanlano.app.core

/**
 * ESP32-S3 N16R8 on a 44-pin DevKitC-1 style board.
 *
 * GPIO pins are labelled with their numbers, so the label of a GPIO pin equals its GPIO number.
 */
object Esp32S3DevKit {

    /**
     * Board width in millimetres. The right column's x of 26.5 equals W - 1.4, mirroring the left
     * column's 1.4 mm offset, so changing W alone does not move that column.
     */
    private const val W = 27.9f
    /**
     * Board height in millimetres, passed only to the BoardDef.
     */
    private const val H = 70.0f

    /**
     * Ordinary GPIO capabilities without ANALOG_IN. adc adds analog input, and pins 45 and 46 drop
     * pull-up via IO - Cap.PULLUP. Each operation makes a new set and leaves IO unchanged.
     */
    private val IO = setOf(Cap.DIGITAL_IN, Cap.PULLUP, Cap.PULLDOWN, Cap.DIGITAL_OUT, Cap.PWM)

    /**
     * Default summary of io pins; boot-strapping pins pass their own text in its place.
     */
    private const val SAFE = "General-purpose pin. Input, output, PWM."
    /**
     * Fixed summary of every adc pin: adc has no summary parameter, so GPIO 1 to 10 always show
     * this text.
     */
    private const val SAFE_ADC = "General-purpose pin with analog input (ADC1)."
    /**
     * Default single warning of io pins. Pins that are not on ADC2, such as 39 to 42, 47 and 21,
     * pass emptyList() to drop it.
     */
    private const val ADC2 =
        "Analog input is not offered: this pin is on ADC2, which stops working while Wi-Fi is on."

    /**
     * Builds a GPIO pin labelled with its own number. For example, io(17, alt = "UART1 TX") gives
     * label "17", GPIO 17, kind GPIO, caps IO and only the ADC2 warning. A warnings argument
     * replaces the default list rather than adding to it, so io(0, ...), io(45, ...) and io(46,
     * ...) carry only their own warnings. The second positional parameter is summary, which is how
     * io(46, "Usable with care...", ...) sets it without naming it.
     */
    private fun io(
        n: Int,
        summary: String = SAFE,
        warnings: List<String> = listOf(ADC2),
        alt: String = "",
        caps: Set<Cap> = IO,
    ) = p(n.toString(), n, PinKind.GPIO, caps, summary, warnings, alt)

    /**
     * Builds an ADC1 pin: caps are always IO plus ANALOG_IN, the summary is always SAFE_ADC, and
     * warnings default to none. This lets adc(3, warnings = ...) keep analog input while adding
     * its boot-strapping warning.
     */
    private fun adc(n: Int, alt: String = "", warnings: List<String> = emptyList()) =
        p(n.toString(), n, PinKind.GPIO, IO + Cap.ANALOG_IN, SAFE_ADC, warnings, alt)

    // The octal PSRAM of the N16R8 module uses these GPIOs, so they are never offered.
    private fun psram(n: Int) = p(
        n.toString(), n, PinKind.RESERVED, emptySet(),
        "Used by the 8 MB octal PSRAM inside the N16R8 module.",
        listOf("Never use this pin on an N16R8 (octal PSRAM) board: the memory chip needs it."),
    )

    // Left column (top edge → bottom near the USB ports).
    private val left: List<PinDef> = listOf(
        power("3V3", "3.3 V output from the on-board regulator."),
        power("3V3", "3.3 V output from the on-board regulator."),
        p("RST", null, PinKind.RESET, emptySet(), "Reset (EN). Pull to GND briefly to restart."),
        adc(4),
        adc(5),
        adc(6),
        adc(7),
        io(15, alt = "XTAL_32K_P"),
        io(16, alt = "XTAL_32K_N"),
        io(17, alt = "UART1 TX"),
        io(18, alt = "UART1 RX"),
        adc(8, alt = "I2C SDA"),
        adc(
            3,
            warnings = listOf(
                "Boot strapping pin (JTAG signal source). Leave it unconnected or floating at power-up.",
            ),
        ),
        io(
            46,
            "Usable with care. Boot strapping pin.",
            listOf(
                "Must be LOW (or unconnected) at power-up, otherwise the board may not start or install firmware.",
                "Pull-up is not offered on this pin.",
            ),
            caps = IO - Cap.PULLUP,
        ),
        adc(9, alt = "I2C SCL"),
        adc(10, alt = "SPI SS"),
        io(11, alt = "SPI MOSI"),
        io(12, alt = "SPI SCK"),
        io(13, alt = "SPI MISO"),
        io(14),
        power("5V", "5 V input (or the USB 5 V)."),
        power("G", "Ground."),
    )

    // Right column (top → bottom near the USB ports).
    private val right: List<PinDef> = listOf(
        power("G", "Ground."),
        p(
            "TX", 43, PinKind.SERIAL, emptySet(),
            "Serial transmit, wired to the USB port marked COM / UART.",
            listOf("Reserved for USB serial and firmware installation."),
        ),
        p(
            "RX", 44, PinKind.SERIAL, emptySet(),
            "Serial receive, wired to the USB port marked COM / UART.",
            listOf("Reserved for USB serial and firmware installation."),
        ),
        adc(1),
        adc(2),
        io(42, warnings = emptyList(), alt = "JTAG MTMS"),
        io(41, warnings = emptyList(), alt = "JTAG MTDI"),
        io(40, warnings = emptyList(), alt = "JTAG MTDO"),
        io(39, warnings = emptyList(), alt = "JTAG MTCK"),
        io(38, warnings = listOf("On DevKitC-1 v1.1 boards the RGB LED is wired here.")),
        psram(37),
        psram(36),
        psram(35),
        io(
            0,
            summary = "Usable with care. Wired to the BOOT button.",
            warnings = listOf("Boot strapping pin. If it is LOW at power-up the board waits for new firmware."),
        ),
        io(
            45,
            "Usable with care. Boot strapping pin.",
            listOf(
                "Must be LOW (or unconnected) at power-up: it selects the flash voltage. If it is HIGH at boot the board will not start.",
                "Pull-up is not offered on this pin.",
            ),
            caps = IO - Cap.PULLUP,
        ),
        io(48, summary = "Wired to the addressable RGB LED on most N16R8 boards.",
            warnings = listOf(
                "The RGB LED needs a special data signal: setting this pin HIGH or LOW will not light it. Use another pin with your own LED.",
            )),
        io(47, warnings = emptyList()),
        io(21, warnings = emptyList()),
        // Native USB port pins, reserved so that port keeps working.
        p(
            "20", 20, PinKind.RESERVED, emptySet(),
            "USB D+ of the USB port marked USB (native USB).",
            listOf("Reserved so the native USB port keeps working."),
        ),
        p(
            "19", 19, PinKind.RESERVED, emptySet(),
            "USB D- of the USB port marked USB (native USB).",
            listOf("Reserved so the native USB port keeps working."),
        ),
        power("G", "Ground."),
        power("G", "Ground."),
    )

    /**
     * Must stay below left and right, because object properties initialise in declaration order
     * and both lists have to exist first. Each column has 22 rows, giving the 44 pins named in the
     * description. maxPwmPins = 8 matches both the note and pwmHelp, which say at most 8 PWM pins
     * at once. The note that the reserved pins are "not offered" holds because each of them is
     * built with emptySet() capabilities.
     */
    val def = BoardDef(
        "esp32s3",
        "ESP32-S3 N16R8",
        "ESP32-S3-WROOM-1 (DevKitC-1 style, 44 pins)",
        W,
        H,
        "3.3 V",
        column(1.4f, 8.0f, 2.54f, left) + column(26.5f, 8.0f, 2.54f, right),
        listOf(
            BoardPart(Face.FRONT, PartShape.MODULE, 4.95f, 0.4f, 18.0f, 25.5f),
            BoardPart(Face.FRONT, PartShape.ANTENNA, 5.95f, 1.0f, 16.0f, 5.4f),
            BoardPart(Face.FRONT, PartShape.SHIELD, 5.95f, 7.6f, 16.0f, 17.0f, "ESP32-S3"),
            BoardPart(Face.FRONT, PartShape.LED, 13.15f, 38f, 1.6f, 1.6f),
            BoardPart(Face.FRONT, PartShape.CHIP, 10.45f, 46f, 7.0f, 5.0f, "UART"),
            BoardPart(Face.FRONT, PartShape.BUTTON, 8.0f, 56.5f, 3.4f, 4.4f),
            BoardPart(Face.FRONT, PartShape.BUTTON, 16.5f, 56.5f, 3.4f, 4.4f),
            BoardPart(Face.FRONT, PartShape.USB, 3.6f, 63.6f, 9.0f, 6.0f, "USB"),
            BoardPart(Face.FRONT, PartShape.USB, 15.3f, 63.6f, 9.0f, 6.0f, "COM"),
            BoardPart(Face.BACK, PartShape.CHIP, 11.65f, 40.0f, 4.6f, 3.6f, "REG"),
        ),
        listOf(
            "All GPIO pins use 3.3 V logic and are not 5 V tolerant.",
            "Analog inputs (0 to 1023 in Lanlano) are only offered on ADC1 pins 1 to 10. ADC2 stops working while Wi-Fi is on.",
            "At most 8 pins can be PWM outputs at the same time (the ESP32-S3 has 8 PWM channels).",
            "35, 36 and 37 are used by the octal PSRAM of the N16R8 module. 19 and 20 are the native USB port. TX and RX are the COM port. None of them are offered.",
            "0, 3, 45 and 46 select the boot mode at power-up. See each pin.",
            "The labels of the two USB-C ports differ between boards (COM/UART and USB/OTG). Lanlano talks over the COM / UART port.",
            "Firmware for this board is installed from a computer (see firmware/README.md). Installing from the phone supports ESP8266 boards only for now.",
        ),
        Family.ESP32,
        "esp32:esp32:esp32s3",
        "ESP32S3 Dev Module",
        null,
        maxPwmPins = 8,
        pcbTop = 0xFF2E3238L,
        pcbBottom = 0xFF16181CL,
        pwmNote = "PWM value 0 to 1023 (0 = off, 1023 = fully on), about 1 kHz. Starts at 0. At most 8 PWM pins at once.",
    )
}
