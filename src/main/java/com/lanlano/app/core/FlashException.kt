package com.lanlano.app.core

/** A problem with the flash itself - wrong file, no link to the board, write refused. */
class FlashException(message: String) : Exception(message)
