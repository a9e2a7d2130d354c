package com.lanlano.app.ui

import androidx.compose.runtime.Composable
import com.lanlano.app.AppVm

@Composable
fun UsbScreen(vm: AppVm, onBack: () -> Unit) {
}
