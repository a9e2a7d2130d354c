/*
 * Keeps the project list in a state flow, loaded from the file-backed store when the view model is
 * built, along with the id of the open project and a device manager tied to the view model's
 * scope. Create, update and delete each write to the store first and then replace the flow's list,
 * so observers get a new list value.
 */
package com.lanlano.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlano.app.core.BoardCatalog
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Project
import com.lanlano.app.data.ProjectStore
import com.lanlano.app.data.SecretStore
import com.lanlano.app.device.DeviceManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class AppVm(app: Application) : AndroidViewModel(app) {
    private val store = ProjectStore(app.filesDir)
    val secrets = SecretStore(app)

    val projects = MutableStateFlow(store.loadAll())
    val currentId = MutableStateFlow<String?>(null)
    val device = DeviceManager(app, viewModelScope)

    fun create(name: String, board: BoardDef): String {
        val p = Project(
            id = newId(),
            name = name.trim().ifEmpty { "My project" },
            boardId = board.id,
            updatedAt = System.currentTimeMillis(),
        )
        store.save(p)
        // The new project is put first, so the in-memory list shows it ahead of older ones.
        projects.value = listOf(p) + projects.value
        return p.id
    }

    fun open(id: String) {
        // Only switching to a different project disconnects the device, and reopening the same id
        // keeps the connection.
        if (currentId.value != id) device.disconnect()
        currentId.value = id
    }

    // Applies the change to the open project, stamps it and persists it.
    fun update(change: (Project) -> Project) {
        // With no project open, the change is ignored and nothing is saved.
        val id = currentId.value ?: return
        projects.value = projects.value.map {
            if (it.id == id) change(it).copy(updatedAt = System.currentTimeMillis()).also(store::save) else it
        }
    }

    fun delete(id: String) {
        if (currentId.value == id) { device.disconnect(); currentId.value = null }
        store.delete(id)
        // The project's secret is keyed by its id, so a project with id "a1b2c3d4" drops the
        // "ap_a1b2c3d4" entry.
        secrets.remove("ap_$id")
        projects.value = projects.value.filterNot { it.id == id }
    }

    fun boardOf(p: Project): BoardDef? = BoardCatalog.byId(p.boardId)

    /**
     * Disconnects the device when the view model is cleared.
     */
    override fun onCleared() = device.disconnect()
}

// Short id: the first 8 characters of a random UUID.
fun newId(): String {
    return UUID.randomUUID().toString().take(8)
}
