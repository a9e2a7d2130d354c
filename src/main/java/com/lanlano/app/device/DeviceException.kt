/*
 * Carries only a message; DeviceClient's two reads declare it.
 */
package com.lanlano.app.device

class DeviceException(message: String) : Exception(message)
