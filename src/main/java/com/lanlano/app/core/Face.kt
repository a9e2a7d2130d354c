/*
 * Enum with two values naming a side: FRONT or BACK.
 */
package com.lanlano.app.core

enum class Face { FRONT, BACK }
