/*
 * Keeps a fixed, ordered list of four boards, each entry wrapping a board's def with its name and
 * chip.
 */
package com.lanlano.app.core

object BoardCatalog {
    val entries = listOf(
        CatalogEntry(D1Mini.def.name, D1Mini.def.chip, D1Mini.def),
        CatalogEntry(NodeMcu.def.name, NodeMcu.def.chip, NodeMcu.def),
        CatalogEntry(Esp32DevKit.def.name, Esp32DevKit.def.chip, Esp32DevKit.def),
        CatalogEntry(Esp32S3DevKit.def.name, Esp32S3DevKit.def.chip, Esp32S3DevKit.def),
    )

    /**
     * Returns the first matching def, or null for an unknown id, and an entry whose def is null
     * never matches.
     */
    fun byId(id: String) = entries.firstOrNull { it.def?.id == id }?.def
}
