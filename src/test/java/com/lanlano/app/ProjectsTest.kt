/*
 * Jobs 1 to 3: the start on the project list, a new project from the board catalogue, and the
 * list's open and delete, with projects and secrets kept in files across a restart.
 */
package com.lanlano.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanlano.app.core.PinConfig
import com.lanlano.app.core.PinMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ProjectsTest : AppTest() {

    private fun newProject(name: String, board: String) {
        // Searches the unmerged tree, so "New" is found even if its text is merged into a parent
        // node.
        rule.onNode(hasText("New"), true).performClick()
        // An empty name leaves the field untouched, and the project then gets the default name "My
        // project".
        if (name.isNotEmpty()) rule.onNodeWithText("Project name (optional)").performTextInput(name)
        // Tapping a board in the catalogue creates the project and opens it at once.
        rule.onNodeWithText(board).performClick()
        rule.waitForIdle()
    }

    @Test
    fun startsOnTheEmptyList() {
        rule.onNodeWithText("No projects yet", substring = true).assertExists()
    }

    @Test
    fun newProjectOpensOnItsBoardAndShowsInTheList() {
        newProject("Blink", "Wemos D1 mini")
        assertEquals("Blink" to "d1_mini", project.name to project.boardId)
        // "Bottom side" only appears on the opened project's board view.
        rule.onNodeWithText("Bottom side").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Blink").assertExists()
        rule.onNodeWithText("Wemos D1 mini").assertExists()
        newProject("", "NodeMCU v2 / v3")
        assertEquals("My project", project.name)
    }

    @Test
    fun projectsAndSecretsLiveInFilesUntilDeleted() {
        openProject("Keep") { it.copy(pins = listOf(PinConfig(5, PinMode.OUTPUT))) }
        val id = project.id
        // The hotspot secret is keyed by "ap_" plus the project id.
        vm.secrets.put("ap_$id", "secret-pass")
        rule.activityRule.scenario.recreate()
        // A fresh AppVm reads only what was written to files, so this checks the project as
        // stored, not the one in memory.
        val reloaded = AppVm(rule.activity.application).projects.value.single()
        assertEquals("Keep" to PinMode.OUTPUT, reloaded.name to reloaded.modeOf(5))

        rule.onNodeWithContentDescription("Back").performClick()
        // Each list row's delete control is described as "Delete <name>".
        rule.onNodeWithContentDescription("Delete Keep").performClick()
        rule.onNodeWithText("No projects yet", substring = true).assertExists()
        // Deleting also removes the project's secret and its projects/<id>.json file, and a new
        // AppVm then loads no projects.
        assertNull(vm.secrets.get("ap_$id"))
        assertFalse(File(rule.activity.filesDir, "projects/$id.json").exists())
        assertEquals(emptyList<Any>(), AppVm(rule.activity.application).projects.value)
    }
}
