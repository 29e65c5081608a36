package com.zalvino.dev.avasystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.CreateUserFactory;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/**
 * Shared by the tests: the backend replacement started once in-process, and waiting for answers
 * that come back through the main looper.
 */
public final class AppTestSupport {

    public static final String PASSWORD = "Secret123";
    public static final String MODERATOR = "moderator@example.com";
    public static final String MODERATOR_PASSWORD = "Moderator1";

    private static BackendServer server;

    private AppTestSupport() {
    }

    /**
     * Synchronized with a null check, so the server starts once per JVM and is shared by every
     * test.
     */
    public static synchronized void startBackend() {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is only known after start.
            server = BackendServer.start(0);
            System.setProperty("avasystem.baseUrl", "http://127.0.0.1:" + server.port());
        }
    }

    public static BackendServer server() {
        startBackend();
        return server;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        // The limit is 10 000 ms, and the looper is idled before each check so answers posted from
        // other threads are handled first.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The 10 ms pause lets background threads post their answers between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for late answers that must change nothing. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // This waits through await, so a settle longer than 10 000 ms fails with await's timeout.
        await(() -> System.currentTimeMillis() > end);
    }

    public static String newEmail() {
        // Gives "u", 8 hex characters of a random UUID and "@example.com", so accounts on the
        // shared backend do not collide.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers an account through the app's api and returns it. */
    public static User register(UserType type) {
        User user = CreateUserFactory.createUser("Ann", "Lee", "May", "3.5.1990", newEmail(), PASSWORD,
                type, "Lada", "A123BC");
        // toBlocking().first() waits for the answer and throws if the call fails.
        NetworkUtils.getRetrofit().registerUser(user).toBlocking().first();
        return user;
    }

    /** Logs in through the app's api and keeps the token as the app does. */
    public static String login(String email, String password, boolean moderator) {
        String token = (moderator
                ? NetworkUtils.getRetrofit().loginModerator(email, password)
                : NetworkUtils.getRetrofit().loginUser(email, password, "")).toBlocking().first().getMessage();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("token", token).commit();
        return token;
    }

    public static String token() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("token", null);
    }

    public static Intent nextStarted(Activity activity) {
        // Each call takes the intent off the queue, so calling again gives the next started
        // activity, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
