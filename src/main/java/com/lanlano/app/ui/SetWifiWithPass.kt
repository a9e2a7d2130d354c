/*
 * Suspend extension that forwards a Compose state's text to DeviceClient.setWifi.
 */
package com.lanlano.app.ui

import androidx.compose.runtime.MutableState
import com.lanlano.app.device.DeviceClient

// Sends the SSID together with the password currently held in the state
internal suspend fun DeviceClient.setWifiWithPass(
    ssid: String,
    newPass: MutableState<String>
) {
    // Reads the state once here, so later edits aren't sent.
    setWifi(ssid, newPass.value)
}
