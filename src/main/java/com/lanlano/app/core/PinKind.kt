/*
 * Classifies a board pin by its electrical or functional role.
 */
package com.lanlano.app.core

enum class PinKind {
    GPIO,
    ANALOG,
    POWER,
    GROUND,
    RESET,
    SERIAL,
    RESERVED,
}
