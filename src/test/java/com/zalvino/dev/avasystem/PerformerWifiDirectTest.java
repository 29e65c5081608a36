/*
 * Drives the performer profile screen through its Wi-Fi Direct flow under Robolectric: helpers
 * send the system's P2P broadcasts, click views, idle the main looper and read back texts and
 * visibilities. The nested shadow P2p overrides ShadowWifiP2pManager: it records the channel from
 * the latest initialize, succeeds discovery only on that channel, and answers every peer request
 * with one available device. discover() and formGroup() chain these steps. First Wi-Fi Direct is
 * enabled, discovery is clicked and a peers-changed broadcast is sent. Then connection info is set
 * on the recorded channel and a CONNECTED broadcast follows. setUp calls startBackend before each
 * test and opens a new activity for a freshly registered performer.
 */
package com.zalvino.dev.avasystem;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static android.view.View.*;
import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.*;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvino.dev.avasystem.elements.profile.performer.PerformerProfileActivity;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.wifiDirect.WiFiDirectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The shadows setting makes every WifiP2pManager in these tests use P2p, so the overridden methods
 * below replace the base shadow's for all four tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PerformerWifiDirectTest.P2p.class)
public class PerformerWifiDirectTest {

    /** The Wi-Fi system's part the Robolectric shadow lacks: discovery (failing on a lost, replaced channel) and the peer list. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Static, so it is shared by every P2p instance and outlives a single test; each
         * initialize overwrites it. After onChannelDisconnected makes the app initialize again,
         * the new channel replaces the old one here.
         */
        static Channel channel;

        @Implementation
        protected Channel initialize(android.content.Context c, Looper l, ChannelListener cl) {
            // The channel comes from the base shadow unchanged and is only remembered, so
            // formGroup can attach connection info to the very channel the app holds.
            return channel = super.initialize(c, l, cl);
        }

        @Implementation
        protected void discoverPeers(Channel c, ActionListener l) {
            // Identity comparison: a channel from an earlier initialize gets onFailure(ERROR).
            // lostChannelIsReplacedForLaterCalls therefore passes only if the app discovers on the
            // channel it obtained after the loss.
            if (c == channel) l.onSuccess(); else l.onFailure(ERROR);
        }

        @Implementation
        protected void stopPeerDiscovery(Channel c, ActionListener l) {
            // Reports success for any channel, unlike discoverPeers.
            l.onSuccess();
        }

        @Implementation
        protected void requestPeers(Channel c, PeerListListener l) {
            // The channel is ignored. Every request yields the same single device named "Car
            // display" with status AVAILABLE, which the first test reads back from the row.
            WifiP2pDevice d = new WifiP2pDevice();
            d.deviceName = "Car display";
            d.deviceAddress = "02:00:00:00:00:01";
            d.status = WifiP2pDevice.AVAILABLE;
            l.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(List.of(d))));
        }
    }

    /**
     * Broadcasts go through the application context, so receivers the activity registered receive
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PerformerProfileActivity> controller;
    private PerformerProfileActivity activity;

    @Before
    public void setUp() {
        startBackend();
        Intent intent = new Intent(app, PerformerProfileActivity.class)
                .putExtra("user_profile", register(UserType.PERFORMER));
        // setup() runs the activity through create, start and resume. visible() then shows its
        // window, so the view positions and heights read in
        // clientOfFormedGroupStartsServiceUntilDisconnected come from laid-out views.
        controller = Robolectric.buildActivity(PerformerProfileActivity.class, intent).setup().visible();
        activity = controller.get();
    }

    /**
     * Only Integer and Parcelable extras are attached. A null extra sends the bare action, as the
     * peers-changed calls do with (null, null), and any other type fails with ClassCastException.
     */
    private void send(String action, String key, Object extra) {
        Intent i = new Intent(action);
        if (extra instanceof Integer) i.putExtra(key, (Integer) extra);
        else if (extra != null) i.putExtra(key, (Parcelable) extra);
        app.sendBroadcast(i);
        // Broadcast delivery is queued on the main looper. Idling runs the receiver and whatever
        // it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        tap(view(id));
    }

    /**
     * Static and View-based so it also works on a RecyclerView row, which has no id to look up.
     */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extracts the shadow of the app's WifiP2pManager, which is a P2p; the base type is enough to
     * reach setConnectionInfo and setNextActionFailure.
     */
    private ShadowWifiP2pManager p2p() {
        return Shadow.extract(app.getSystemService(WifiP2pManager.class));
    }

    /** Wi-Fi Direct enabled, peers discovered; returns the peer row. */
    private View discover() {
        // The enabled state must come first. With Wi-Fi Direct disabled, the click only shows the
        // enable toast, as the first test checks.
        send(WIFI_P2P_STATE_CHANGED_ACTION, EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
        click(R.id.discover_peers_btn);
        send(WIFI_P2P_PEERS_CHANGED_ACTION, null, null);
        // getChildAt(0) is the first row the RecyclerView has laid out, and P2p always supplies
        // exactly one peer.
        return ((RecyclerView) view(R.id.peers_recycler_view)).getChildAt(0);
    }

    private void connection(NetworkInfo.State state) {
        // The NetworkInfo has type TYPE_WIFI_P2P, subtype 0, is available, and carries the given
        // state.
        send(WIFI_P2P_CONNECTION_CHANGED_ACTION, EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state));
    }

    /** The peer's group formed with this device as client: the system reports the connection. */
    private void formGroup() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        p2p().setConnectionInfo(P2p.channel, info);
        connection(NetworkInfo.State.CONNECTED);
    }

    @Test
    public void discoverListsPeersAndFailedConnectCanBeRetried() {
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceName = "My phone";
        me.status = WifiP2pDevice.AVAILABLE;
        // Sends this device's own details; the name and the "available" status string must appear
        // in the my-device texts.
        send(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION, EXTRA_WIFI_P2P_DEVICE, me);
        assertEquals("My phone", text(R.id.my_device_name_text));
        assertEquals(activity.getString(R.string.available_status_my), text(R.id.my_device_status_text));

        send(WIFI_P2P_STATE_CHANGED_ACTION, EXTRA_WIFI_STATE, WIFI_P2P_STATE_DISABLED);
        // Wi-Fi Direct is disabled here, so the click must only toast and leave the progress frame
        // GONE.
        click(R.id.discover_peers_btn);
        assertEquals(activity.getString(R.string.enable_wifi_direct), ShadowToast.getTextOfLatestToast());
        assertEquals(GONE, view(R.id.pb_frame_layout).getVisibility());

        send(WIFI_P2P_STATE_CHANGED_ACTION, EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
        click(R.id.discover_peers_btn);
        assertEquals(VISIBLE, view(R.id.pb_frame_layout).getVisibility());
        // Cancelling hides the progress frame and brings back the discover button.
        click(R.id.cancel_discover_peers_btn);
        assertEquals(GONE, view(R.id.pb_frame_layout).getVisibility());
        assertEquals(VISIBLE, view(R.id.discover_peers_btn).getVisibility());

        View row = discover();
        assertEquals("Car display", ((TextView) row.findViewById(R.id.device_name_text)).getText().toString());
        assertEquals(activity.getString(R.string.available_status_other),
                ((TextView) row.findViewById(R.id.device_status_text)).getText().toString());

        // The next manager action fails with BUSY; here that is the action started by tapping the
        // row. After the failure the connect panel and disconnect button stay GONE while the list
        // and the discover button stay visible. The second tap runs without a failure and opens
        // the panel.
        p2p().setNextActionFailure(BUSY);
        tap(row);
        assertEquals(GONE, view(R.id.disconect_peer_btn).getVisibility());
        assertEquals(GONE, view(R.id.connect_device_layout).getVisibility());
        assertEquals(VISIBLE, view(R.id.discover_peers_btn).getVisibility());
        assertEquals(VISIBLE, view(R.id.peers_recycler_view).getVisibility());
        tap(row);
        assertEquals(VISIBLE, view(R.id.connect_device_layout).getVisibility());
    }

    @Test
    public void clientOfFormedGroupStartsServiceUntilDisconnected() throws Exception {
        tap(discover());
        assertEquals("Car display", text(R.id.connect_device_name));

        formGroup();
        // The first service started after the CONNECTED broadcast must be WiFiDirectService, with
        // the group owner's address as hostAddress.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WiFiDirectService.class.getName(), service.getComponent().getClassName());
        assertEquals("127.0.0.1", service.getStringExtra("hostAddress"));
        assertEquals(activity.getString(R.string.connect_device_title_second_status),
                text(R.id.connect_device_title));
        send(WIFI_P2P_PEERS_CHANGED_ACTION, null, null); // the list shows again: panel and list each keep their room
        int[] panel = new int[2], list = new int[2];
        view(R.id.connect_device_layout).getLocationInWindow(panel);
        view(R.id.peers_recycler_view).getLocationInWindow(list);
        // Checks that the panel's bottom edge is at or above the list's top. Example: a panel at y
        // 100 that is 200 high needs the list to start at y 300 or lower.
        assertTrue(panel[1] + view(R.id.connect_device_layout).getHeight() <= list[1]);

        // The click alone hides the disconnect button and shows the list again. The service is
        // stopped only after the DISCONNECTED broadcast, and the stopped intent carries the same
        // hostAddress.
        click(R.id.disconect_peer_btn);
        assertEquals(GONE, view(R.id.disconect_peer_btn).getVisibility());
        assertEquals(VISIBLE, view(R.id.peers_recycler_view).getVisibility());

        connection(NetworkInfo.State.DISCONNECTED);
        assertEquals("127.0.0.1", shadowOf(app).getNextStoppedService().getStringExtra("hostAddress"));
        assertEquals(VISIBLE, view(R.id.empty_peers_layout).getVisibility());
    }

    @Test
    public void lostChannelIsReplacedForLaterCalls() throws Exception {
        ((ChannelListener) activity.getSupportFragmentManager()
                .findFragmentById(R.id.profile_content_container)).onChannelDisconnected();
        send(WIFI_P2P_STATE_CHANGED_ACTION, EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
        click(R.id.discover_peers_btn);
        // The progress frame can become visible only if discoverPeers succeeded, which P2p allows
        // only on the latest channel; so the app must have called initialize again.
        assertEquals(VISIBLE, view(R.id.pb_frame_layout).getVisibility());
        click(R.id.cancel_discover_peers_btn);
        tap(discover());
        formGroup();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recreatedActivityShowsOneConnectScreen() {
        // Recreating through the same controller restores the activity's saved state. Exactly one
        // fragment must result: the restored one, with no fresh copy added beside it.
        activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}
