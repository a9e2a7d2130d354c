/*
 * Signals a protocol error and carries only a message string.
 */
package com.lanlano.app.core

class ProtocolException(message: String) : Exception(message)
