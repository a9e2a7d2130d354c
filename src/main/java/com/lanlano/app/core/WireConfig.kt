/*
 * Value holder pairing a list of pins with a list of programs.
 */
package com.lanlano.app.core

data class WireConfig(val pins: List<WirePin>, val programs: List<WireProgram>)
