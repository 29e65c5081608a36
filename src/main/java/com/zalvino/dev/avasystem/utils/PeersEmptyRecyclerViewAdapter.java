/*
 * Shows a list of Wi-Fi P2P peer devices in a RecyclerView, with one row per device showing its
 * name and a localized status text. The adapter keeps the caller's list by reference.
 * setDevicesList and clearData change that list in place and call notifyDataSetChanged, so every
 * row is bound again. Each row view gets the single click listener passed to the constructor, and
 * getDevice maps a row position back to its WifiP2pDevice.
 */
package com.zalvino.dev.avasystem.utils;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvino.dev.avasystem.R;

import java.util.ArrayList;

public class PeersEmptyRecyclerViewAdapter extends RecyclerView.Adapter {

    protected Context mContext;

    /**
     * This is the same ArrayList object the constructor received, not a copy, so changes made here
     * are visible to whoever passed it in.
     */
    private ArrayList<WifiP2pDevice> devicesList;
    /**
     * Every row shares this one listener; PeersViewHolder attaches it to each row's itemView.
     */
    private View.OnClickListener mListener;


    public PeersEmptyRecyclerViewAdapter(ArrayList<WifiP2pDevice> deviceList, View.OnClickListener listener, Context context){
        devicesList = deviceList;
        mListener = listener;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_peer_devices, parent, false);
        return new PeersViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PeersViewHolder.
        PeersViewHolder pVHolder = (PeersViewHolder) holder;
        pVHolder.setDeviceNameText(devicesList.get(position).deviceName);
        pVHolder.setDeviceStatusText(getDeviceStatus(devicesList.get(position).status, mContext));
    }

    public WifiP2pDevice getDevice(int position){
        return devicesList.get(position);
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    /**
     * Maps a WifiP2pDevice status code to a string resource, and any code outside the five known
     * constants gets the unknown-status text. The raw code is logged on every bind, for example
     * "Peer status :0".
     */
    private static String getDeviceStatus(int deviceStatus, Context context) {
        Log.d("Ava", "Peer status :" + deviceStatus);
        String result;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                result = context.getString(R.string.available_status_other);
                break;
            case WifiP2pDevice.INVITED:
                result = context.getString(R.string.invited_status);
                break;
            case WifiP2pDevice.CONNECTED:
                result =  context.getString(R.string.connected_status);
                break;
            case WifiP2pDevice.FAILED:
                result =  context.getString(R.string.failed_status);
                break;
            case WifiP2pDevice.UNAVAILABLE:
                result =  context.getString(R.string.unavailable_status);
                break;
            default:
                result =  context.getString(R.string.unknown_status);
                break;
        }
        return result;
    }

    public void setDevicesList(ArrayList<WifiP2pDevice> deviceList){
        // Clearing and then adding keeps the same list object, so the reference shared with the
        // caller stays valid and getItemCount reflects the new size right away.
        devicesList.clear();
        devicesList.addAll(deviceList);
        notifyDataSetChanged();
    }

    public void clearData(){
        devicesList.clear();
        notifyDataSetChanged();
    }

    public class PeersViewHolder extends RecyclerView.ViewHolder {

        private TextView deviceNameText, deviceStatusText;

        public PeersViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            deviceNameText = itemView.findViewById(R.id.device_name_text);
            deviceStatusText = itemView.findViewById(R.id.device_status_text);
            itemView.setOnClickListener(listener);
        }

        public void setDeviceNameText(String deviceNameText) {
            this.deviceNameText.setText(deviceNameText);
        }

        public void setDeviceStatusText(String deviceStatusText) {
            this.deviceStatusText.setText(deviceStatusText);
        }
    }
}
