/*
 * Shared by the UI tests: the app started at MainActivity under Robolectric, its one AppVm, and a
 * project opened through the project list, as a user would.
 */
package com.lanlano.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.D1Mini
import com.lanlano.app.core.Project
import java.time.Duration
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    init {
        // Robolectric builds a new Application for each test, while AndroidViewModelFactory keeps
        // the first one in a static: drop it so AppVm gets this test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val vm: AppVm get() = ViewModelProvider(rule.activity)[AppVm::class.java]

    val project: Project get() = vm.projects.value.first { it.id == vm.currentId.value }

    /** Creates a project, applies [setUp] to it and opens it from the list. */
    fun openProject(name: String = "Test", board: BoardDef = D1Mini.def, setUp: (Project) -> Project = { it }) {
        rule.runOnUiThread {
            vm.open(vm.create(name, board))
            vm.update(setUp)
        }
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }

    fun tab(title: String) {
        rule.onNode(hasText(title) and androidx.compose.ui.test.isSelectable()).performClick()
        rule.waitForIdle()
    }

    /** Lets [ms] of real time pass while the main looper's clock follows, so polls and ticks run. */
    fun settle(ms: Long = 300) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            rule.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        }
        rule.waitForIdle()
    }

    /** Settles until [text] shows, or fails after [ms]. */
    fun waitForText(text: String, ms: Long = 5000, substring: Boolean = true) {
        val end = System.currentTimeMillis() + ms
        while (rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            settle(100)
        }
    }
}
