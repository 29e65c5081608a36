/*
 * Lets the user find nearby Wi-Fi Direct peers, connect to one as a client, and start
 * WiFiDirectService aimed at the group owner's address. onCreateView builds the manager, channel
 * and WifiDirectBroadcastReceiver, which is given this fragment and the four P2P actions in
 * mIntentFilter, and is registered only between onResume and onPause. connectToPeer records
 * mDevice when the connect request is accepted. onConnectionInfoAvailable then saves that device
 * to default preferences, switches the screen to its connected state and, on the client side,
 * starts the service and hands its intent to the host activity through
 * saveWifiDirectServiceListener. clearData and onChannelDisconnected undo this state, and
 * clearData tells the host through onDelete.
 */
package com.zalvino.dev.avasystem.elements.profile.performer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerView;
import com.zalvino.dev.avasystem.utils.PeersEmptyRecyclerViewAdapter;
import com.zalvino.dev.avasystem.utils.wifiDirect.WiFiDirectService;
import com.zalvino.dev.avasystem.utils.wifiDirect.WifiDirectBroadcastReceiver;

import java.util.ArrayList;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoadToDeviceFragment.saveWifiDirectServiceListener} interface
 * to handle interaction events.
 */
public class LoadToDeviceFragment extends Fragment
        implements WifiP2pManager.PeerListListener,
                    WifiP2pManager.ConnectionInfoListener,
                    WifiP2pManager.ChannelListener
{
    /**
     * Wi-Fi Direct handles; the manager and channel are created in onCreateView (the channel again
     * in onChannelDisconnected) and reused by every peer action in this fragment.
     */
    WifiP2pManager mManager;
    /**
     * Replaced by onChannelDisconnected on the first channel loss, which also pushes the new
     * channel into the receiver so both keep using the same one.
     */
    WifiP2pManager.Channel mChannel;
    /**
     * Created with this fragment as its target; registered in onResume and unregistered in
     * onPause, so its events only reach a resumed fragment.
     */
    BroadcastReceiver mReceiver;
    IntentFilter mIntentFilter;

    /**
     * Host activity, cast in onAttach and null after onDetach; it keeps the service intent so it
     * can stop the service itself.
     */
    saveWifiDirectServiceListener mListener;

    /**
     * Set only when a connect request succeeds; onConnectionInfoAvailable uses null here to mean
     * the peer's name must be read back from preferences.
     */
    WifiP2pDevice mDevice = null;
    /**
     * Latest connection info; cleared by clearData.
     */
    WifiP2pInfo mInfo = null;
    private SharedPreferences mPreferences;

    /**
     * Updated through setWifiP2pEnabled; discoverPeers refuses to start while this is false.
     */
    private boolean isWifiP2pEnabled = false;

    //Views
    ImageButton discoverPeersBtn;
    EmptyRecyclerView peersRecyclerView;
    PeersEmptyRecyclerViewAdapter peersAdapter;
    RecyclerView.LayoutManager layoutManager;
    TextView myDeviceNameText;
    TextView myDeviceStatusText;
    FrameLayout pbFrameLayout;
    ImageView cancelDiscoverPeersBtn;
    RelativeLayout peersEmptyLayout;
    TextView connectPeerTitle;
    TextView connectPeerName;
    ProgressBar connectPeerPB;
    RelativeLayout connectPeerLayout;
    Button disconnectPeerBtn;

    //Intents
    Intent service;


    public LoadToDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement saveWifiDirectServiceListener, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof saveWifiDirectServiceListener) {
            mListener = (saveWifiDirectServiceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built here rather than in onViewCreated so the receiver exists before onResume registers
        // it; unlike the re-initialization in onChannelDisconnected, no ChannelListener is passed.
        mManager = (WifiP2pManager) getContext().getSystemService(getContext().WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(getContext(), getContext().getMainLooper(), null);
        mReceiver = new WifiDirectBroadcastReceiver(mManager, mChannel, this);

        mIntentFilter = new IntentFilter();
        // The action names are static constants, read here through the instance.
        mIntentFilter.addAction(mManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(mManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mIntentFilter.addAction(mManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mIntentFilter.addAction(mManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_load_to_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        myDeviceNameText = view.findViewById(R.id.my_device_name_text);
        myDeviceStatusText = view.findViewById(R.id.my_device_status_text);
        discoverPeersBtn = view.findViewById(R.id.discover_peers_btn);
        discoverPeersBtn.setOnClickListener(this::discoverPeers);
        pbFrameLayout = view.findViewById(R.id.pb_frame_layout);
        cancelDiscoverPeersBtn = view.findViewById(R.id.cancel_discover_peers_btn);
        cancelDiscoverPeersBtn.setOnClickListener(this::cancelPeersDiscover);

        peersRecyclerView = view.findViewById(R.id.peers_recycler_view);
        peersEmptyLayout = view.findViewById(R.id.empty_peers_layout);
        layoutManager = new LinearLayoutManager(getContext());
        peersRecyclerView.setHasFixedSize(true);
        peersRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and takes connectToPeer as the click handler for a peer row.
        peersAdapter = new PeersEmptyRecyclerViewAdapter(new ArrayList<>(), this::connectToPeer, getContext());
        peersRecyclerView.setAdapter(peersAdapter);
        // peersEmptyLayout is handed to the list as its empty view.
        peersRecyclerView.setEmptyView(peersEmptyLayout);

        connectPeerLayout = view.findViewById(R.id.connect_device_layout);
        connectPeerTitle = view.findViewById(R.id.connect_device_title);
        connectPeerName = view.findViewById(R.id.connect_device_name);
        connectPeerPB = view.findViewById(R.id.connect_device_pb);
        disconnectPeerBtn = view.findViewById(R.id.disconect_peer_btn);
        disconnectPeerBtn.setOnClickListener(this::peerDisconnect);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Resolves the clicked row to its adapter position to get the device, switches the screen to
     * the "connecting" state, then asks for a push-button connection.
     */
    private void connectToPeer(View view) {

        RecyclerView.ViewHolder vHolder = peersRecyclerView.findContainingViewHolder(view);
        int position = vHolder.getAdapterPosition();
        WifiP2pDevice device = peersAdapter.getDevice(position);

        discoverPeersBtn.setVisibility(View.INVISIBLE);
        peersRecyclerView.setVisibility(View.GONE);
        connectPeerLayout.setVisibility(View.VISIBLE);
        connectPeerName.setText(device.deviceName);
        connectPeerTitle.setText(R.string.connect_device_title_first_status);
        connectPeerPB.setVisibility(View.VISIBLE);


        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // 0 is the lowest intent on the 0 to 15 scale, so the peer is pushed toward becoming group
        // owner; onConnectionInfoAvailable starts the service only when this device is not the
        // owner.
        config.groupOwnerIntent = 0;

        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The request was only accepted; the actual connection is reported later through
                // onConnectionInfoAvailable, which reads this field.
                mDevice = device;
            }

            @Override
            public void onFailure(int reason) {
                // Restores the list and discovery button hidden at the start of connectToPeer.
                discoverPeersBtn.setVisibility(View.VISIBLE);
                peersRecyclerView.setVisibility(View.VISIBLE);
                connectPeerLayout.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Leaves the group; on failure the reason is only logged and the connected layout stays shown.
     */
    private void peerDisconnect(View view){
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reasonCode) {
                Log.d("AVA", "Disconnect failed. Reason :" + reasonCode);

            }

            @Override
            public void onSuccess() {
                // The discovery button is not shown here, but since the disconnect button is now
                // GONE, the next onPeersAvailable call makes it visible again.
                disconnectPeerBtn.setVisibility(View.GONE);
                connectPeerLayout.setVisibility(View.GONE);
                peersRecyclerView.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Both outcomes reset the same views: the spinner is hidden and the discovery button returns.
     */
    private void cancelPeersDiscover(View view){
        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("Ava","Stop Discovery success");
                pbFrameLayout.setVisibility(View.GONE);
                discoverPeersBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int reason) {
                Log.d("Ava","Stop Discovery failure");
                pbFrameLayout.setVisibility(View.GONE);
                discoverPeersBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The only writer of isWifiP2pEnabled in this class; its value gates discoverPeers.
     */
    public void setWifiP2pEnabled(boolean status){
        isWifiP2pEnabled = status;
    }

    /**
     * Resets connection state and the peer list; if a service intent was ever created it stops
     * that service and tells the host, which drops its copy in onDelete.
     */
    public void clearData(){
        mDevice = null;
        mInfo = null;
        peersAdapter.clearData();
        if(service!=null) {
            getActivity().stopService(service);
            mListener.onDelete();
        }

        connectPeerLayout.setVisibility(View.GONE);
    }

    /**
     * One-shot flag: the first channel loss re-initializes the channel and sets it, so any later
     * loss only shows the "heavy" message.
     */
    private boolean retryChannel = false;

    public void discoverPeers(View view) {
        // Without P2P enabled only a toast is shown and no request is made.
        if(isWifiP2pEnabled) {
            pbFrameLayout.setVisibility(View.VISIBLE);
            discoverPeersBtn.setVisibility(View.GONE);
            Toast.makeText(getContext(),getString(R.string.cancel_discover),Toast.LENGTH_LONG).show();
            mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("Ava", "Discovery Initiated");
                }

                @Override
                public void onFailure(int reasonCode) {
                    // On failure the UI is restored at once; on success the spinner stays until
                    // onPeersAvailable hides it.
                    Log.d("Ava", "Discovery Failed : " + reasonCode);
                    pbFrameLayout.setVisibility(View.GONE);
                    discoverPeersBtn.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Toast.makeText(getContext(),R.string.enable_wifi_direct,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Passes true so an AVAILABLE status uses the wording for this device.
     */
    public void updateThisDevice(WifiP2pDevice device) {
        myDeviceNameText.setText(device.deviceName);
        myDeviceStatusText.setText(getDeviceStatus(device.status, true));
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        pbFrameLayout.setVisibility(View.GONE);
        // While the disconnect button is visible a connection exists, so the discovery button
        // stays hidden.
        if(disconnectPeerBtn.getVisibility() != View.VISIBLE) {
            discoverPeersBtn.setVisibility(View.VISIBLE);
        }
        // Copies the device collection into a list for the adapter, which replaces its current
        // contents.
        ArrayList<WifiP2pDevice> deviceList = new ArrayList<>(peers.getDeviceList());
        peersAdapter.setDevicesList(deviceList);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        mInfo = info;

        // Non-null means this fragment made the connection, so it is saved. Otherwise, for example
        // after the fragment was recreated during a live connection, the name is restored from
        // preferences.
        if(mDevice != null) {

            // Equal strings collapse in a set, so it can hold fewer than three entries.
            Set<String> set = new ArraySet<>(3);
            set.add(mDevice.deviceName);
            set.add(mDevice.deviceAddress);
            set.add(getDeviceStatus(mDevice.status,false));

            // apply writes asynchronously; the name is also stored under its own key because the
            // set keeps no order.
            mPreferences.edit()
                    .putStringSet("device_information",set)
                    .putString("device_name", mDevice.deviceName)
                    .apply();

        } else {
            Set<String> set = mPreferences.getStringSet("device_information",null);
            if(set != null){

                // The set has no defined order, so the name is read from its own key.
                connectPeerName.setText(mPreferences.getString("device_name", "Unknown device"));

            } else {
                // No saved device exists, so a fixed label is shown.
                connectPeerName.setText("Unknown device");
            }
        }

        // Switches to the connected layout whichever branch ran above.
        peersRecyclerView.setVisibility(View.GONE);
        discoverPeersBtn.setVisibility(View.GONE);
        disconnectPeerBtn.setVisibility(View.VISIBLE);
        peersEmptyLayout.setVisibility(View.GONE);
        connectPeerPB.setVisibility(View.GONE);
        connectPeerTitle.setText(R.string.connect_device_title_second_status);


        // Only the client side starts the service, passing the group owner's IP as "hostAddress";
        // the owner side only updates its views.
        if (info.groupFormed && !info.isGroupOwner) {

            service = new Intent(getContext(), WiFiDirectService.class);
            service.putExtra("hostAddress",info.groupOwnerAddress.getHostAddress());
            getActivity().startService(service);

            // Gives the host the intent so it can stop the service on logout or destroy.
            mListener.onSave(service);

        }



    }

    @Override
    public void onChannelDisconnected() {
        // First loss: clear state, re-initialize with this fragment as ChannelListener, and set
        // retryChannel so a second loss lands in the else branch.
        if (mManager != null && !retryChannel) {
            Log.d("AVA", "Channel lost");
            Toast.makeText(getContext(), R.string.channel_disconected_light, Toast.LENGTH_LONG).show();
            clearData();
            retryChannel = true;
            mChannel = mManager.initialize(getContext(), getContext().getMainLooper(), this);
            ((WifiDirectBroadcastReceiver) mReceiver).setChannel(mChannel);
        } else {
            Log.d("AVA", "Channel is probably lost permanently");
            Toast.makeText(getContext(), R.string.channel_disconnected_heavy, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a WifiP2pDevice status constant to a label string. Only AVAILABLE depends on
     * isMyDevice; any unlisted value falls to the unknown label. For example, CONNECTED gives
     * connected_status whatever the flag is.
     */
    private String getDeviceStatus(int deviceStatus, boolean isMyDevice) {

        Log.d("Ava", "Peer status :" + deviceStatus);
        String returnStatus;

        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                returnStatus = isMyDevice ? getString(R.string.available_status_my)
                        : getString(R.string.available_status_other);
                break;
            case WifiP2pDevice.INVITED:
                returnStatus = getString(R.string.invited_status);
                break;
            case WifiP2pDevice.CONNECTED:
                returnStatus = getString(R.string.connected_status);
                break;
            case WifiP2pDevice.FAILED:
                returnStatus = getString(R.string.failed_status);
                break;
            case WifiP2pDevice.UNAVAILABLE:
                returnStatus = getString(R.string.unavailable_status);
                break;
            default:
                returnStatus = getString(R.string.unknown_status);
                break;
        }

        return returnStatus;
    }

    /**
     * Implemented by the host activity: onSave gets the intent of the started service, onDelete is
     * called after clearData stops it.
     */
    public interface saveWifiDirectServiceListener {
        void onSave(Intent intent);
        void onDelete();
    }
}
