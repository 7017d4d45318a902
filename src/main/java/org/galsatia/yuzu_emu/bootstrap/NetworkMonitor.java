/*
 * Wraps ConnectivityManager for the download code. register installs a default-network callback
 * that forwards availability and loss to the listener, and unregister removes it. isOnline is a
 * separate point-in-time check of the active network's internet capability.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Reports the default network coming and going, and whether it reaches the internet now. */
final class NetworkMonitor {
    interface Listener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final ConnectivityManager connectivity;
    private final Listener listener;
    /**
     * Null before register and after unregister, so a repeated or early unregister does nothing.
     */
    private ConnectivityManager.NetworkCallback callback;

    NetworkMonitor(Context context, Listener listener) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    void register() {
        // These callbacks run on a ConnectivityManager thread, not the caller's, so the listener
        // has to cope with being called from there.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkLost();
            }
        };
        connectivity.registerDefaultNetworkCallback(callback);
    }

    void unregister() {
        if (callback != null) {
            connectivity.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    boolean isOnline() {
        Network network = connectivity.getActiveNetwork();
        // No active network and no capabilities both read as offline.
        NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
