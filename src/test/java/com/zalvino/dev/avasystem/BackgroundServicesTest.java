/*
 * Tests the background parts: the Wi-Fi Direct service that sends project files and start/stop
 * actions to a display device, the push receiver that posts notifications and refresh broadcasts,
 * the push-token service, and several backend project calls. The display device runs in-process
 * with port 8988 and a temporary folder, and the service reaches it through the hostAddress extra
 * 127.0.0.1. Firebase storage and database entries use a random project name per test, and
 * tearDown removes the entry. Services are driven through Robolectric's ServiceController, and
 * results that arrive later are polled with await or plain sleeps.
 */
package com.zalvino.dev.avasystem;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.*;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.zalvino.dev.avasystem.elements.SplashActivity;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.network.RetroInterface;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.firebase.FCMReceiver;
import com.zalvino.dev.avasystem.utils.firebase.FCMTokenManager;
import com.zalvino.dev.avasystem.utils.wifiDirect.WiFiDirectService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import retrofit2.HttpException;
import rx.Observable;
import stubs.device.DisplayDevice;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /**
     * Deleted after each test; it holds the uploaded source file and the files the device writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Only set by the test that starts a device, which is why tearDown checks it for null.
     */
    private DisplayDevice device;
    /**
     * JUnit makes a new instance for each test, so every test gets its own name for the storage
     * path, the database key and the backend project.
     */
    private final String name = "prj" + UUID.randomUUID().toString().substring(0, 8);

    @After
    public void tearDown() {
        // Removes the database entry even when a test failed midway; the removal is not waited
        // for.
        if (device != null) device.stop();
        FirebaseDatabase.getInstance().getReference("projects").child(name).removeValue();
    }

    /**
     * Delivers a push as intent extras through onStartCommand with flags 0 and start id 1. type
     * chooses what the receiver does, and for actions title names the file and message the
     * command.
     */
    private static void push(String type, String title, String message) {
        Robolectric.buildService(FCMReceiver.class, new Intent().putExtra("type", type)
                .putExtra("title", title).putExtra("message", message)).create().startCommand(0, 1);
    }

    private static ServiceController<WiFiDirectService> controller() {
        // Each call builds a new service instance, created and started with the display's host
        // address.
        return Robolectric.buildService(WiFiDirectService.class, new Intent().putExtra("hostAddress", "127.0.0.1"))
                .create().startCommand(0, 1);
    }

    private static WiFiDirectService service() {
        return controller().get();
    }

    @Test
    public void serviceSendsProjectsAndPushActionsToTheDisplayAndStopsWithP2p() throws Exception {
        device = DisplayDevice.start(8988, tmp.getRoot());
        controller().destroy(); // a service destroyed, and created again below, sends nothing more
        WiFiDirectService first = service();
        // A restart after the process was killed gets the intent, with its host address, again.
        assertEquals(Service.START_REDELIVER_INTENT,
                first.onStartCommand(new Intent().putExtra("hostAddress", "127.0.0.1"), 0, 2));
        // 3000 random bytes, so the arrival check proves the whole file came through unchanged.
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        File src = tmp.newFile();
        Files.write(src.toPath(), bytes);
        UploadTask up = FirebaseStorage.getInstance().getReference().child("projects/" + name).putFile(Uri.fromFile(src));
        // Waits until the storage upload is complete, so the service can fetch the file when the
        // database entry appears.
        await(up::isComplete);
        // The entry's filePath and mediaType decide the name of the file on the display: name plus
        // ".mp4".
        FirebaseDatabase.getInstance().getReference("projects").child(name)
                .setValue(Map.of("filePath", name, "mediaType", "mp4"));
        File sent = new File(tmp.getRoot(), name + ".mp4");
        BooleanSupplier arrived = () -> {
            try {
                // A missing or partly written file makes the read fail or the compare false, and
                // either counts as not arrived yet.
                return Arrays.equals(bytes, Files.readAllBytes(sent.toPath()));
            } catch (Exception e) {
                return false;
            }
        };
        // The new child reaches the service; the transfer then needs no main thread: it stays idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps without idling, so the file can only arrive if the transfer runs off the main
        // thread. 1000 rounds of 10 ms give it about 10 s.
        for (int i = 0; i < 1000 && !arrived.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(arrived.getAsBoolean());
        push("action", name + ".mp4", "start");
        // The device records each command as "file|action"; a start push must reach it under that
        // key.
        await(() -> device.actions().contains(name + ".mp4|start"));
        // A project removed from the database is stopped on the display.
        FirebaseDatabase.getInstance().getReference("projects").child(name).removeValue();
        await(() -> device.actions().contains(name + ".mp4|stop"));
        push("action", name + ".mp4", "start");
        // A start sent after the stop still reaches the display. Exactly one stop means removing
        // the entry produced no extra stop.
        await(() -> Collections.frequency(device.actions(), name + ".mp4|start") == 2);
        assertEquals(1, Collections.frequency(device.actions(), name + ".mp4|stop"));
        assertTrue(ShadowLog.getLogsForTag("MessageQueue").isEmpty()); // nor posts to its dead thread

        first.sendBroadcast(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, false)));
        await(() -> shadowOf(first).isStoppedBySelf());
        // A new instance tests the other exit path: P2P being turned off.
        WiFiDirectService second = service();
        second.sendBroadcast(new Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_DISABLED));
        await(() -> shadowOf(second).isStoppedBySelf());
    }

    @Test
    public void notificationPushRefreshesListsAndNotifiesOtherTypesDoNothing() {
        Context app = RuntimeEnvironment.getApplication();
        int[] updates = {0};
        // Counts the local "projects_update" broadcasts that the receiver sends to refresh the
        // project lists.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("projects_update"));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        push("other", "T", "M");
        // Only idles the looper once; the "other" push must produce neither a broadcast nor a
        // notification.
        await(() -> true);
        assertEquals(0, updates[0]);
        assertTrue(posted.isEmpty());
        push("notification", "New project", "Approved");
        // A "notification" push sends one refresh broadcast and posts a notification whose title
        // and text come from the push. Tapping it opens SplashActivity.
        await(() -> updates[0] == 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New project", shadowOf(n).getContentTitle());
        assertEquals("Approved", shadowOf(n).getContentText());
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshIsSentToTheBackend() {
        startBackend();
        User user = register(UserType.ADVERTISER);
        // Stores the user's token in preferences as the app does, so the token service has a
        // signed-in user to update.
        login(user.getEmail(), PASSWORD, false);
        Robolectric.buildService(FCMTokenManager.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The service sends the current instance token without the test waiting for it, so the
        // server is polled until it holds that token for the user.
        await(() -> token.equals(server().pushToken(user.getEmail())));
    }

    /**
     * Picks this test's project out of a backend list by name, or null if it is not listed.
     */
    private Project find(Observable<Project[]> list) {
        return Arrays.stream(list.toBlocking().first()).filter(p -> name.equals(p.getName())).findFirst().orElse(null);
    }

    @Test
    public void restoreContentTokenUpdateAndUnauthorizedCalls() {
        startBackend();
        User user = register(UserType.ADVERTISER);
        RetroInterface api = NetworkUtils.getRetrofit(login(user.getEmail(), PASSWORD, false));
        // The last argument is stored as the project's content, which getProjectContent returns
        // later.
        api.uploadProject(name, "d", "1.1.2000", "image", "1:" + name).toBlocking().first();
        int id = find(api.getUserProcessingProjects()).getId();
        NetworkUtils.getRetrofit(login(MODERATOR, MODERATOR_PASSWORD, true)).approveProject(id).toBlocking().first();
        // After approval, a project with the 1.1.2000 date is listed as expired.
        assertEquals("expired", find(api.getExpiredProjects()).getStatus());
        // Restoring puts it back among the user's processing projects.
        api.restoreProject(id).toBlocking().first();
        assertEquals("processing", find(api.getUserProcessingProjects()).getStatus());
        assertEquals("1:" + name, api.getProjectContent(id).toBlocking().first().getMessage());
        api.updateTokenOnServer("fcm-" + name).toBlocking().first();
        assertEquals("fcm-" + name, server().pushToken(user.getEmail()));
        try {
            // A token the server does not know makes the blocking call throw HttpException with
            // status 401.
            NetworkUtils.getRetrofit("bad").getUserProfile().toBlocking().first();
            fail();
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }
}
