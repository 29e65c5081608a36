/*
 * Checks where the splash screen leads once its video ends, under Robolectric. Without a token it
 * goes to the main menu. With a saved token it opens the profile activity of the user's type,
 * carrying the fetched profile. A rejected token is dropped, and a missing network shows a retry
 * dialog. setUp routes RxJava's io scheduler to Schedulers.immediate(), so the profile request
 * runs inside onCreate. splash() idles the main looper so its answer is handled, and afterVideo()
 * fires the video's completion listener and returns the next started intent.
 */
package com.zalvino.dev.avasystem;

import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvino.dev.avasystem.elements.MainMenuActivity;
import com.zalvino.dev.avasystem.elements.SplashActivity;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.moderator.ModeratorProfileActivity;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        startBackend();
        // The profile request then runs inside onCreate; its answer waits on the main looper.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    }

    @After
    public void tearDown() {
        // The RxJava hooks are global; resetting them keeps the immediate io scheduler from
        // leaking into other test classes.
        RxJavaHooks.reset();
    }

    private SplashActivity splash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent afterVideo(SplashActivity activity) {
        VideoView video = activity.findViewById(R.id.splash_video);
        // Calls the listener the activity set on its VideoView, with null for the player, as if
        // playback had finished.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        return nextStarted(activity);
    }

    @Test
    public void withoutTokenTheVideoEndsOnTheMainMenu() {
        // Built without idling, since no token is saved and no profile answer is awaited.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = afterVideo(activity);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheRetryDialogChecksAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored. setActiveNetworkInfo(null) then makes
        // the device look offline when the splash starts.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity activity = splash();
        VideoView video = activity.findViewById(R.id.splash_video);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Unable to connect"));
        // While the dialog is shown, the video has not been started.
        assertNotEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the positive button checks again, and this time the video
        // starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void savedTokenOpensTheProfileOfTheUsersTypeAfterTheVideo() {
        User user = register(UserType.ADVERTISER);
        login(user.getEmail(), PASSWORD, false);
        SplashActivity activity = splash();
        // When the video ends, no activity has been started yet. Advancing the main looper by one
        // second lets the delayed start of the profile run.
        assertNull(afterVideo(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(activity);
        assertEquals(AdvertiserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getEmail(), ((User) next.getSerializableExtra("user_profile")).getEmail());

        login(MODERATOR, MODERATOR_PASSWORD, true);
        next = afterVideo(splash());
        assertEquals(ModeratorProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MODERATOR, ((User) next.getSerializableExtra("user_profile")).getEmail());
    }

    @Test
    public void rejectedTokenIsDroppedAndTheVideoEndsOnTheMainMenu() {
        // The token is written straight into the default preferences under "token". commit()
        // writes it synchronously, before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("token", "rejected").commit();
        SplashActivity activity = splash();
        // After the splash handled the server's answer, no token is saved any more.
        assertNull(token());
        assertEquals(MainMenuActivity.class.getName(), afterVideo(activity).getComponent().getClassName());
    }
}
