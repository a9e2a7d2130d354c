package com.lanlano.app.ui

import androidx.compose.runtime.Composable
import com.lanlano.app.AppVm
import com.lanlano.app.core.BoardDef
import com.lanlano.app.core.Project

@Composable
fun DeviceTab(vm: AppVm, project: Project, board: BoardDef) {
}
