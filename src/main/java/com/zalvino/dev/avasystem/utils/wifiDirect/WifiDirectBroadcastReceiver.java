/*
 * Turns the four Wi-Fi Direct system broadcasts into calls on one LoadToDeviceFragment. The P2P
 * state goes to setWifiP2pEnabled, and a peer change becomes requestPeers. A connection change
 * becomes either requestConnectionInfo or clearData, and a change to this device goes to
 * updateThisDevice. The fragment receives the peers and connection-info results as their listener.
 * setChannel swaps the channel used by later requests.
 */
package com.zalvino.dev.avasystem.utils.wifiDirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.zalvino.dev.avasystem.elements.profile.performer.LoadToDeviceFragment;

/**
 * Passes the Wi-Fi Direct system broadcasts on to LoadToDeviceFragment.
 */
public class WifiDirectBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private LoadToDeviceFragment mFragment;

    public WifiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       LoadToDeviceFragment fragment) {
        super();
        mManager = manager;
        mChannel = channel;
        mFragment = fragment;
    }

    public void setChannel(WifiP2pManager.Channel channel) {
        mChannel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // -1 is the value when the extra is absent, so any state other than ENABLED, a missing
            // one included, reports disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            mFragment.setWifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The broadcast carries no peer list, so the manager is asked for one, and the
            // fragment gets it through its peer-list callback.
            mManager.requestPeers(mChannel, mFragment);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // When connected, the group details are requested for the fragment; a disconnect
            // clears the fragment's data instead.
            if (networkInfo.isConnected()) {
                mManager.requestConnectionInfo(mChannel, mFragment);
            } else {
                mFragment.clearData();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            mFragment.updateThisDevice(device);
        }
    }
}
