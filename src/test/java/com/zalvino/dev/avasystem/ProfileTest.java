/*
 * Exercises the profile screens of advertisers, performers and moderators under Robolectric
 * against the backend that setUp starts before each test. open() fetches the user's profile
 * through Retrofit with a login token and launches the given activity with it as "user_profile".
 * nav() triggers a drawer item, and settings() uses it to show the settings fragment and return
 * its root view. The tests fill in fields, click buttons and check several results: field errors,
 * the dialogs shown, the profile as the server returns it, the stored avatar file, and what logout
 * starts, stops and clears.
 */
package com.zalvino.dev.avasystem;

import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvino.dev.avasystem.elements.MainMenuActivity;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.moderator.ModeratorProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.performer.PerformerProfileActivity;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.wifiDirect.WiFiDirectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** Profile settings, opened from the profile drawer, and logout from each profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        startBackend();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile screen as the app opens it after login: with the profile fetched from the backend. */
    private static <T extends AppCompatActivity> T open(Class<? extends T> c, String token) {
        // toBlocking().first() waits for the first profile emitted; an error in the request is
        // thrown here and fails the test.
        User p = NetworkUtils.getRetrofit(token).getUserProfile().toBlocking().first();
        return Robolectric.buildActivity(c, new Intent().putExtra("user_profile", p)).setup().get();
    }

    private static void nav(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static Fragment shown(AppCompatActivity a) {
        // Whatever fragment currently fills the container, or null if none does. The tests compare
        // its class before and after back presses.
        return a.getSupportFragmentManager().findFragmentById(R.id.profile_content_container);
    }

    private static View settings(AppCompatActivity a) {
        nav(a, R.id.nav_prof_settings);
        return shown(a).getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String error(View root, int id) {
        // String.valueOf turns a missing error into "null", so a field without an error makes the
        // equality check fail instead of throwing.
        return String.valueOf(((TextInputLayout) root.findViewById(id)).getError());
    }

    @Test
    public void settingsCheckFieldsPickAvatarAndUpdateProfile() throws Exception {
        User u = register(UserType.ADVERTISER);
        String token = login(u.getEmail(), PASSWORD, false);
        AdvertiserProfileActivity a = open(AdvertiserProfileActivity.class, token);
        View v = settings(a);

        // registered as 3.5.1990 (month.day.year): the picker opens on March 5th (zero-based month 2)
        v.findViewById(R.id.profile_birthdate_text).requestFocus();
        // Focusing the birth-date field opens a DatePickerDialog; it is read as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker dp = picker.getDatePicker();
        assertEquals(2, dp.getMonth());
        assertEquals(5, dp.getDayOfMonth());
        // Month indices start at 0, so (1992, 1, 7) is February 7th, which the field must show as
        // "07.02.1992" after OK.
        dp.updateDate(1992, 1, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07.02.1992", ((EditText) v.findViewById(R.id.profile_birthdate_text)).getText().toString());

        type(v, R.id.profile_name_text, "");
        // An empty name is refused with reg_name_empty on its layout, and the update progress bar
        // stays GONE.
        v.findViewById(R.id.apply_profile_settings_btn).performClick();
        assertEquals(a.getString(R.string.reg_name_empty), error(v, R.id.profile_name_text_layout));
        assertEquals(View.GONE, v.findViewById(R.id.update_profile_pb).getVisibility());

        v.findViewById(R.id.profile_settings_header_photo).performClick();
        Intent pick = nextStarted(a);
        // Action and MIME type are joined so one assertion reports both when either differs.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", pick.getAction() + " " + pick.getType());
        Uri pic = Uri.parse("content://avatest/face.png");
        byte[] bytes = {7, 8, 9};
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(pic, () -> new ByteArrayInputStream(bytes));
        // The picker's result goes straight to the shown fragment with request code 100 and
        // RESULT_OK, as if the document picker had returned this uri.
        shown(a).onActivityResult(100, Activity.RESULT_OK, new Intent().setData(pic));

        type(v, R.id.profile_name_text, "Bob");
        v.findViewById(R.id.apply_profile_settings_btn).performClick();
        TextView header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.profile_header_name);
        // await polls until the drawer header shows the new name followed by the surname; the
        // server and file checks below run only after that.
        await(() -> header.getText().toString().equals("Bob Lee"));
        // The avatar path is avatars/<email>_face.png under the avasystem.storageDir property, or
        // under avasystem-storage in java.io.tmpdir when that property is unset.
        File stored = new File(System.getProperty("avasystem.storageDir",
                System.getProperty("java.io.tmpdir") + "/avasystem-storage"), "avatars/" + u.getEmail() + "_face.png");
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
        User back = NetworkUtils.getRetrofit(token).getUserProfile().toBlocking().first();
        assertEquals("Bob", back.getName());
        // Only the last path segment of the photo path is compared, so any prefix the server puts
        // before the file name does not matter.
        assertEquals(stored.getName(), Uri.parse(back.getPhotoPath()).getLastPathSegment());

        int dialogs = ShadowDialog.getShownDialogs().size(); // saved, reopened, unedited: back asks nothing
        settings(a);
        a.onBackPressed();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        View again = settings(a); // saved again with no new avatar: the avatar stays
        type(again, R.id.profile_name_text, "Cid");
        again.findViewById(R.id.apply_profile_settings_btn).performClick();
        await(() -> header.getText().toString().equals("Cid Lee"));
        // The photo path from before the second save must still be the server's value after it.
        assertEquals(back.getPhotoPath(), NetworkUtils.getRetrofit(token).getUserProfile().toBlocking().first().getPhotoPath());
    }

    @Test
    public void changePasswordDialogEnforcesTheRuleThenChangesIt() {
        User u = register(UserType.ADVERTISER);
        AdvertiserProfileActivity a = open(AdvertiserProfileActivity.class, login(u.getEmail(), PASSWORD, false));
        settings(a).findViewById(R.id.change_passwd_btn).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        View dv = d.getWindow().getDecorView();
        // The same dialog gets a weak password first and then a valid one. Only the weak one is
        // checked for an error, because it is refused inside the dialog. The valid one closes the
        // dialog, and then a login with it must give a token.
        for (String pw : new String[] {"weakpass", "Newpass42"}) {
            type(dv, R.id.change_passwd_text, pw);
            type(dv, R.id.change_passwd_conf_text, pw);
            dv.findViewById(R.id.change_passwd_btn_change).performClick();
            if (pw.startsWith("weak")) { // refused in the dialog
                assertEquals(a.getString(R.string.reg_passwd_invalid), error(dv, R.id.change_passwd_text_layout));
            }
        }
        await(() -> !d.isShowing());
        assertNotNull(login(u.getEmail(), "Newpass42", false));
    }

    @Test
    public void backAsksOnlyAfterEditsAndPerformerSeesCarFields() {
        for (UserType t : new UserType[] {UserType.ADVERTISER, UserType.PERFORMER}) {
            User u = register(t);
            boolean performer = t == UserType.PERFORMER;
            AppCompatActivity a = open(performer ? PerformerProfileActivity.class : AdvertiserProfileActivity.class,
                    login(u.getEmail(), PASSWORD, false));
            // The class of the first shown fragment; after a back press from settings, the screen
            // of this class must return.
            Class<?> list = shown(a).getClass();
            View v = settings(a);
            // The car-number layout is VISIBLE only for the performer. The performer's field reads
            // "A123BC", the advertiser's is empty.
            assertEquals(performer ? View.VISIBLE : View.GONE,
                    v.findViewById(R.id.profile_car_number_text_layout).getVisibility());
            assertEquals(performer ? "A123BC" : "", ((EditText) v.findViewById(R.id.profile_car_number_text)).getText().toString());

            int dialogs = ShadowDialog.getShownDialogs().size(); // no edits: back pops without asking
            a.onBackPressed();
            idle();
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            assertEquals(list, shown(a).getClass());

            type(settings(a), R.id.profile_surname_text, "Kim"); // edited: back asks, "yes" pops
            a.onBackPressed();
            idle();
            // While the confirmation dialog is open, the settings fragment is still shown; only
            // the positive button pops it.
            assertNotEquals(list, shown(a).getClass());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(list, shown(a).getClass());
        }
    }

    @Test
    public void recreatedProfileRestoresItsOneScreen() {
        // Runs once for a newly registered advertiser and once for the moderator account; the
        // moderator logs in with its own password and the true flag.
        for (String email : new String[] {register(UserType.ADVERTISER).getEmail(), MODERATOR}) {
            boolean moderator = email.equals(MODERATOR);
            User p = NetworkUtils.getRetrofit(login(email, moderator ? MODERATOR_PASSWORD : PASSWORD, moderator))
                    .getUserProfile().toBlocking().first();
            Class<? extends AppCompatActivity> c = moderator ? ModeratorProfileActivity.class : AdvertiserProfileActivity.class;
            // recreate() comes right after setup(), so the count checks the restored activity.
            // Exactly one fragment may sit in profile_content_container.
            AppCompatActivity a = Robolectric.buildActivity(c, new Intent().putExtra("user_profile", p)).setup().recreate().get();
            assertEquals(1, a.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getId() == R.id.profile_content_container).count());
        }
    }

    @Test
    public void logoutFromEveryProfile() {
        logout(AdvertiserProfileActivity.class, register(UserType.ADVERTISER).getEmail(), PASSWORD);
        logout(PerformerProfileActivity.class, register(UserType.PERFORMER).getEmail(), PASSWORD);
        logout(ModeratorProfileActivity.class, MODERATOR, MODERATOR_PASSWORD);
    }

    private void logout(Class<? extends AppCompatActivity> c, String email, String password) {
        // login's third argument is true only for the moderator account.
        String token = login(email, password, email.equals(MODERATOR));
        // A push token is registered first, so its removal by logout can be observed on the
        // server.
        NetworkUtils.getRetrofit(token).registerTokenOnServer("push-" + email).toBlocking().first();
        assertNotNull(server().pushToken(email));
        AppCompatActivity a = open(c, token);
        Intent service = new Intent(a, WiFiDirectService.class);
        // The performer alone gets a running WiFiDirectService, whose intent is handed to onSave.
        // After logout, the next stopped service must have that intent's component.
        if (a instanceof PerformerProfileActivity) {
            a.startService(service);
            ((PerformerProfileActivity) a).onSave(service);
        }
        nav(a, R.id.nav_prof_logout);
        // Polled until the server holds no push token for this email. After that, the local token
        // must be gone, the main menu must be started and the activity must be finishing.
        await(() -> server().pushToken(email) == null);
        assertNull(token());
        assertEquals(MainMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        if (a instanceof PerformerProfileActivity) {
            assertEquals(service.getComponent(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        }
    }
}
