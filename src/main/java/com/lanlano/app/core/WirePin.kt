/*
 * Value record giving one GPIO number its mode and init integer.
 */
package com.lanlano.app.core

data class WirePin(val gpio: Int, val mode: PinMode, val init: Int)
