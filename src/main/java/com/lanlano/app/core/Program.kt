/*
 * Serializable named program identified by id, holding its ordered steps.
 */
package com.lanlano.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Program(val id: Int, val name: String, val steps: List<Step> = emptyList())
