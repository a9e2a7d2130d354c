/*
 * Value record pairing a program id with its wire steps.
 */
package com.lanlano.app.core

data class WireProgram(val id: Int, val steps: List<WireStep>)
