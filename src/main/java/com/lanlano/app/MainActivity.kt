/*
 * Turns on edge-to-edge drawing, then sets the activity's Compose content to LanlanoApp.
 * Builds the app's navigation graph, in which every screen shares one AppVm. Callers pick the
 * current project by calling vm.open before they navigate to "project", so that route carries no
 * id and the project screen reads its state from the view model.
 */
package com.lanlano.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlano.app.ui.CatalogueScreen
import com.lanlano.app.ui.LanlanoTheme
import com.lanlano.app.ui.ProgramBuilderScreen
import com.lanlano.app.ui.ProjectScreen
import com.lanlano.app.ui.ProjectsScreen
import com.lanlano.app.ui.UsbScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { LanlanoApp() }
    }
}

// The app's root: the theme around the navigation graph.
@Composable
fun LanlanoApp() {
    LanlanoTheme { AppNav() }
}

@Composable
fun AppNav(vm: AppVm = viewModel()) {
    val nav = rememberNavController()
    NavHost(nav, startDestination = "projects") {
        composable("projects") {
            ProjectsScreen(
                vm = vm,
                onOpenProject = { id -> vm.open(id); nav.navigate("project") },
                onNewProject = { nav.navigate("catalogue") },
            )
        }
        composable("catalogue") {
            // After a pick, popUpTo("projects") pops the catalogue, so Back from the project
            // returns to the list.
            CatalogueScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onPicked = { id ->
                    vm.open(id)
                    nav.navigate("project") { popUpTo("projects") }
                },
            )
        }
        composable("project") {
            ProjectScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onEditProgram = { idx -> nav.navigate("program/$idx") },
                onUsb = { nav.navigate("usb") },
            )
        }
        // The index is parsed as an Int and falls back to -1 when the arguments bundle is null.
        composable("program/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { b ->
            ProgramBuilderScreen(vm = vm, programIndex = b.arguments?.getInt("id") ?: -1, onBack = { nav.popBackStack() })
        }
        composable("usb") { UsbScreen(vm = vm, onBack = { nav.popBackStack() }) }
    }
}
