/*
 * Keeps secrets such as the board's Wi-Fi password ("ap_<project id>") in the app's private
 * shared preferences.
 */
package com.lanlano.app.data

import android.content.Context

class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
