/*
 * Keeps each project as one JSON file, <id>.json, in a folder under the app's files. A save
 * writes a temporary file and renames it over the old one; loadAll skips a file it can't read and
 * gives the newest first.
 */
package com.lanlano.app.data

import com.lanlano.app.core.Project
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ProjectStore(filesDir: File) {
    private val dir = File(filesDir, "projects").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }

    fun loadAll(): List<Project> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { json.decodeFromString<Project>(it.readText()) }.getOrNull() }
            .sortedByDescending { it.updatedAt }

    fun save(project: Project) {
        val tmp = File(dir, "${project.id}.json.tmp")
        tmp.writeText(json.encodeToString(project))
        tmp.renameTo(File(dir, "${project.id}.json"))
    }

    fun delete(id: String) {
        File(dir, "$id.json").delete()
    }
}
