/*
 * Requests a Wi-Fi network from the system without requiring internet access, optionally
 * restricted to one SSID, and suspends until it is available, refused or timed out. The single
 * registered NetworkCallback is kept in callback. acquire always releases the previous one first,
 * so one binder holds at most one request. On success the request stays registered until release
 * or the next acquire.
 */
package com.lanlano.app.device

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Requests a Wi-Fi network through [ConnectivityManager] and hands back its [Network].
 */
class WifiBinder(context: Context) {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Requests the device's Wi-Fi network and returns the bound [Network], or null if it can't be
     * acquired within [timeoutMs] or the request is not permitted.
     * @param ssid null to accept whatever Wi-Fi network is available (no specifier).
     */
    @SuppressLint("MissingPermission")
    suspend fun acquire(ssid: String?, password: String?, timeoutMs: Long): Network? {
        // Drops any earlier request so two callbacks from this binder are never registered at
        // once.
        release()
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // don't require internet access
        // The SSID filter applies only on API 29 and later; below that, or with a null ssid, any
        // Wi-Fi network satisfies the request.
        if (ssid != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val spec = WifiNetworkSpecifier.Builder().setSsid(ssid)
            // A null or empty password leaves the specifier without a passphrase, for an open
            // network.
            if (!password.isNullOrEmpty()) spec.setWpa2Passphrase(password)
            builder.setNetworkSpecifier(spec.build())
        }

        // Whichever callback completes first wins; a later complete call on an already completed
        // deferred has no effect.
        val deferred = CompletableDeferred<Network?>()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { deferred.complete(network) }
            override fun onUnavailable() { deferred.complete(null) }
        }
        callback = cb
        return try {
            cm.requestNetwork(builder.build(), cb)
            val net = withTimeoutOrNull(timeoutMs) { deferred.await() }
            // A null result, whether from timeout or onUnavailable, unregisters the request so it
            // does not linger.
            if (net == null) release()
            net
        } catch (e: SecurityException) {
            release()
            null
        }
    }

    /** Unregisters the pending network request, if any. */
    fun release() {
        // runCatching keeps an unregister failure from escaping release.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
    }
}
