package com.lanlano.app.core

/** One entry of the board catalog. */
data class CatalogEntry(val name: String, val chip: String, val def: BoardDef?) {
    /** Only boards with a full definition are supported; the rest are known but unsupported. */
    val supported: Boolean get() = def != null
}
