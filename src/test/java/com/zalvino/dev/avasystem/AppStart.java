package com.zalvino.dev.avasystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire's default run leaves it out): launches the app's LAUNCHER
 * activity under Robolectric as a phone would, against the backend replacement started on this
 * machine, does the host's part (ends the splash video, follows the activities the app starts),
 * then prints the screen it ends on and writes a PNG of it to target/start-screen.png.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Not a regular test: surefire's default run leaves this class out, so it runs only when named
     * with -Dtest=AppStart.
     */
    @Test
    public void start() throws Exception {
        // The backend is started before the first activity, so the base URL property points at its
        // port from the start.
        AppTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        VideoView splashVideo = activity.findViewById(R.id.splash_video);
        // Robolectric never plays the video, so the completion listener is called directly to move
        // past the splash.
        shadowOf(splashVideo).getOnCompletionListener().onCompletion(null);
        // Each started activity is built in turn until one starts nothing more; the last one built
        // is the screen reported.
        for (Intent next; (next = AppTestSupport.nextStarted(activity)) != null; ) {
            activity = launch(next);
        }

        System.out.println("Screen: " + activity.getClass().getName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // createBitmap fails on a zero width or height; the decor has a size here only because
        // launch made the activity visible.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // The condition is already true, so this is one pass of the main looper: work posted
        // during setup runs before the next started activity is looked for.
        AppTestSupport.await(() -> true);
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so only text on the screen is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
