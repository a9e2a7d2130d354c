package com.lanlano.app.core

/** Chip family. */
enum class Family { ESP8266, ESP32 }
