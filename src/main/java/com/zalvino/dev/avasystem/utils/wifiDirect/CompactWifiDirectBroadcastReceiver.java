/*
 * Listens for Wi-Fi P2P state and connection broadcasts and calls WiFiDirectService.cancelActions.
 * WiFiDirectService creates this receiver with its manager, its channel and itself, and registers
 * it for exactly these two actions.
 */
package com.zalvino.dev.avasystem.utils.wifiDirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Stops its WiFiDirectService when Wi-Fi Direct stops being enabled or its connection drops.
 */
public class CompactWifiDirectBroadcastReceiver extends BroadcastReceiver {


    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private WiFiDirectService mService;

    CompactWifiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       WiFiDirectService service) {
        super();
        mManager = manager;
        mChannel = channel;
        mService = service;
    }

    /**
     * This constructor leaves the manager, channel and service null; when the manager is null,
     * onReceive skips the connection-change branch.
     */
    public CompactWifiDirectBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Stop the service when Wi-Fi Direct is no longer enabled
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra gives -1, which is not the enabled state, so it also stops the
            // service.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                mService.cancelActions();
                Log.d("Ava", "P2P state changed - " + state);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action) && mManager != null) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Only a connected network keeps the service running.
            if (!networkInfo.isConnected()) {
                mService.cancelActions();
            }
        }
    }
}
