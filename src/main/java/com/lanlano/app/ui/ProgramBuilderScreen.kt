package com.lanlano.app.ui

import androidx.compose.runtime.Composable
import com.lanlano.app.AppVm

@Composable
fun ProgramBuilderScreen(vm: AppVm, programIndex: Int, onBack: () -> Unit) {
}
