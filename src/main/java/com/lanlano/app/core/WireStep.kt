/*
 * Value record of one program step as the device runs it: the op's wire name, its GPIO, value,
 * wait in ms and repeat count.
 */
package com.lanlano.app.core

data class WireStep(val op: String, val gpio: Int, val v: Int, val ms: Long, val n: Int)
