package com.lanlano.app.core

/** Capacités d'une broche GPIO ; elles pilotent la compatibilité des modes. */
enum class Cap { DIGITAL_IN, PULLUP, PULLDOWN, DIGITAL_OUT, PWM, ANALOG_IN }
