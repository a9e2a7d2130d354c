package com.lanlano.app.core

/** Shape of a part drawn on a board. */
enum class PartShape { MODULE, SHIELD, ANTENNA, USB, CHIP, BUTTON, SMALL, LED }
