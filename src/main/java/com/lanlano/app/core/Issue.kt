package com.lanlano.app.core

/** A rule broken in the config. */
data class Issue(val step: Int, val message: String)
