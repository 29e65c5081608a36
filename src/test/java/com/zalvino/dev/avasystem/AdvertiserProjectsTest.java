/*
 * Tests the advertiser profile screens against a backend started before each test. Projects are
 * created through the same Retrofit api the app uses and are approved or stopped through a
 * moderator login. Each test registers and logs in a fresh advertiser, then opens
 * AdvertiserProfileActivity for that user. It drives the activity through drawer items, swipe
 * listeners, a local broadcast and button clicks, and checks cards, statuses, toasts and stored
 * files. Server-side state is read back with blocking calls, and screen state is checked through
 * await conditions.
 */
package com.zalvino.dev.avasystem;

import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvCurrentProjectsFragment;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvLoadProjectFragment;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.network.RetroInterface;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The h3000dp qualifier gives a 3000dp-high screen, so every card in these short lists can be laid
 * out and card(pos) can find its view holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class AdvertiserProjectsTest {
    /**
     * Expiry far enough ahead that projects created with it stay out of the expired list; the
     * day.month.year form matches what the server keeps.
     */
    private static final String LATER = "6.1.2099";
    /**
     * The first nine characters are used as a prefix for every project name in a test, and card
     * names and find() are matched against it.
     */
    private final String tag = newEmail().substring(0, 9);
    private User user;
    private String token;
    private AdvertiserProfileActivity act;

    @Before
    public void setUp() {
        startBackend();
        user = register(UserType.ADVERTISER);
        token = login(user.getEmail(), PASSWORD, false);
    }

    /**
     * Location of a stored project file: the "avasystem.storageDir" property when set and
     * non-empty, otherwise avasystem-storage under java.io.tmpdir, then "projects/" plus path.
     */
    private static File obj(String path) {
        String dir = System.getProperty("avasystem.storageDir");
        return new File(dir == null || dir.isEmpty() ? System.getProperty("java.io.tmpdir") + "/avasystem-storage" : dir,
                "projects/" + path);
    }

    /**
     * Returns the first project whose name matches exactly, or null when none does.
     */
    private static Project find(Project[] ps, String name) {
        return Arrays.stream(ps).filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Logs in as the moderator without a token and uses the login answer's message as the token
     * for a second client.
     */
    private static RetroInterface mod() {
        return NetworkUtils.getRetrofit(NetworkUtils.getRetrofit().loginModerator(MODERATOR, MODERATOR_PASSWORD)
                .toBlocking().first().getMessage());
    }

    /** Uploads name through the api (its content stored unless missing), approved when active; returns its id. */
    private int project(String name, String type, String date, boolean stored, boolean active) throws Exception {
        // With stored false no file is written, which is how a project with missing content is
        // made.
        File f = obj(name);
        if (stored) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
        }
        NetworkUtils.getRetrofit(token).uploadProject(name, "d", date, type, name).toBlocking().first();
        RetroInterface mod = mod();
        // The new project is found by name in the moderator's processing list, so the tag prefix
        // must keep names distinct.
        int id = find(mod.getProcessingProjects().toBlocking().first(), name).getId();
        if (active) mod.approveProject(id).toBlocking().first();
        return id;
    }

    private void open() {
        // setup() carries the activity through create, start and resume, with the advertiser
        // passed as "user_profile".
        act = Robolectric.buildActivity(AdvertiserProfileActivity.class,
                new Intent().putExtra("user_profile", user)).setup().get();
    }

    /**
     * Runs the drawer item's action as a tap would; idling the main looper then lets the committed
     * fragment transaction take effect.
     */
    private void nav(int id) {
        ((NavigationView) act.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return act.findViewById(R.id.projects_list);
    }

    /**
     * Returns null while no holder is bound at that position, so await conditions built on it stay
     * false instead of throwing.
     */
    private View card(int pos) {
        RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(pos);
        return h == null ? null : h.itemView;
    }

    private static String text(View v, int id) {
        return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Checks both the status text and its colour on one card.
     */
    private void status(View card, int text, int color) {
        TextView s = card.findViewById(R.id.item_proj_status);
        assertEquals(act.getString(text), s.getText().toString());
        assertEquals(act.getColor(color), s.getCurrentTextColor());
    }

    /** Starts a refresh as the swipe gesture does: spinner on, then the layout's listener. */
    private SwipeRefreshLayout swipe(int id) throws Exception {
        SwipeRefreshLayout s = act.findViewById(id);
        s.setRefreshing(true);
        // The refresh listener is read from the private field by reflection, since
        // SwipeRefreshLayout offers no getter; turning the spinner on first lets callers check
        // that the handler turns it off.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
        return s;
    }

    private boolean visible(View card, int id) {
        return card.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void activeListNewestFirstWithStatusContentAndReloads() throws Exception {
        open();
        // With no projects yet, the list is GONE and the empty layout curr_projects_swipe_2 is
        // shown in its place.
        await(() -> list().getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, act.findViewById(R.id.curr_projects_swipe_2).getVisibility());
        int img = project(tag + "i", "image/png", LATER, true, true);
        project(tag + "v", "video/mp4", LATER, true, true);
        project(tag + "m", "image/png", LATER, false, true);
        // Four projects are set up: an image, a video, one whose content was never stored, and one
        // left unapproved, which should stay out of the active list.
        project(tag + "p", "image/png", LATER, true, false);
        // The image project is stopped, so its card is expected with the stopped status.
        mod().sendAction(img, "stop").toBlocking().first();

        SwipeRefreshLayout s2 = swipe(R.id.curr_projects_swipe_2), s1 = act.findViewById(R.id.curr_projects_swipe);
        // The refresh starts from the empty view's layout. Reversed order puts the last active
        // upload, the one with missing content, first.
        await(() -> (tag + "m").equals(text(card(0), R.id.item_proj_name)));
        assertFalse(s1.isRefreshing() || s2.isRefreshing());
        // Three cards, because the unapproved project is not in this list.
        assertEquals(3, list().getAdapter().getItemCount());
        View m = card(0), v = card(1), i = card(2);
        assertEquals(tag + "v", text(v, R.id.item_proj_name));
        assertEquals(tag + "i", text(i, R.id.item_proj_name));
        status(m, R.string.project_status_active, R.color.activeColor);
        status(i, R.string.project_status_stopped, R.color.stoppedColor);
        String failed = act.getString(R.string.failure_download_proj_cont);
        // Content loads after the cards bind: the image shows in its image view, the video in its
        // video view, and the card with missing content shows the failure text on its download
        // button.
        await(() -> visible(i, R.id.item_proj_image) && visible(v, R.id.item_proj_video)
                && failed.equals(text(m, R.id.item_proj_download_btn)));
        assertFalse(visible(i, R.id.item_proj_video) || visible(m, R.id.item_proj_image) || visible(m, R.id.item_proj_video));
        assertNotEquals(failed, text(i, R.id.item_proj_download_btn));

        project(tag + "b", "image/png", LATER, true, true);
        // A "projects_update" broadcast reloads the list without a swipe, so the newest upload
        // comes first.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("projects_update"));
        await(() -> (tag + "b").equals(text(card(0), R.id.item_proj_name)));
        project(tag + "s", "image/png", LATER, true, true);
        // This time the swipe comes from the list's own layout, and its spinner must stop once the
        // list is reloaded.
        swipe(R.id.curr_projects_swipe);
        await(() -> (tag + "s").equals(text(card(0), R.id.item_proj_name)) && !s1.isRefreshing());
    }

    @Test
    public void processingAndExpiredListsFromTheDrawer() throws Exception {
        // Created with an expiry already past, so it should appear only in the expired list.
        project(tag + "x", "image/png", "1.2.2020", true, true);
        open();
        nav(R.id.nav_proj_processing);
        await(() -> list().getVisibility() == View.GONE);
        // A token the server refuses makes the next reload fail, which checks the load-failure
        // toast and that both spinners stop.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("token", "refused").commit();
        SwipeRefreshLayout s2 = swipe(R.id.process_projects_swipe_2), s1 = act.findViewById(R.id.process_projects_swipe);
        await(() -> !s1.isRefreshing() && !s2.isRefreshing());
        assertEquals(act.getString(R.string.projects_load_fail), ShadowToast.getTextOfLatestToast());

        // The valid token is restored before the unapproved upload, so the following reload
        // succeeds.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("token", token).commit();
        project(tag + "p", "image/png", LATER, true, false);
        swipe(R.id.process_projects_swipe_2);
        await(() -> (tag + "p").equals(text(card(0), R.id.item_proj_name)) && !s2.isRefreshing());
        assertEquals(1, list().getAdapter().getItemCount());
        // The only processing project shows with the processing status text and colour.
        status(card(0), R.string.project_status_processing, R.color.processingColor);

        nav(R.id.nav_proj_expired);
        await(() -> (tag + "x").equals(text(card(0), R.id.item_proj_name)));
        assertEquals(1, list().getAdapter().getItemCount());
        status(card(0), R.string.project_status_expired, R.color.expiredColor);
    }

    /**
     * Stands in for a document provider: getType answers by extension, and query reports the uri's
     * own path in the "_data" column that FileUtils.getPath reads.
     */
    public static class Docs extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri u) {
            // Paths ending in ".mp4" report video/mp4 and anything else image/png, so the upload's
            // type follows the picked file.
            return u.getPath().endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{u.getPath()});
            return c;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The picker's part: a content Uri whose type and "_data" path Docs answers, and whose bytes the resolver serves. */
    private void pick(File f) throws Exception {
        // f.getPath() is absolute, so the uri's path equals the file's path and Docs reports that
        // same path back.
        Uri uri = Uri.parse("content://adv.docs" + f.getPath());
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The bytes are read now, and each open of the uri gets a fresh stream over that copy.
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        AdvLoadProjectFragment fr = (AdvLoadProjectFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.profile_content_container);
        act.findViewById(R.id.loadProjectBtn).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted(act).getAction());
        // The picker result is delivered straight to the fragment with request code 100, after
        // checking that an ACTION_OPEN_DOCUMENT intent was started.
        fr.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void fill(String name, String expire) {
        ((TextView) act.findViewById(R.id.load_project_name_text)).setText(name);
        ((TextView) act.findViewById(R.id.load_project_desc_text)).setText("d");
        // A null expire leaves the field's current text as it is.
        if (expire != null) ((TextView) act.findViewById(R.id.load_project_expire_text)).setText(expire);
    }

    private File[] stored(File f) {
        // Stored names end in ":" plus the picked file's name, so this matches every stored copy
        // of that file.
        return obj("").listFiles((d, n) -> n.endsWith(":" + f.getName()));
    }

    private void uploadAndAwaitToast(String toast) {
        act.findViewById(R.id.loadToServerBtn).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadStoresRegistersWarnsOnDuplicateAndRollsBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Docs.class, "adv.docs");
        File vid = File.createTempFile(tag, ".mp4"), png = File.createTempFile(tag, ".png");
        Files.write(vid.toPath(), new byte[]{7, 8, 9});
        Files.write(png.toPath(), new byte[]{4, 5});
        open();
        act.findViewById(R.id.float_add_project).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A file is picked but the fields are empty, so the upload click only sets an error on
        // each of the three layouts.
        pick(vid);
        act.findViewById(R.id.loadToServerBtn).performClick();
        int[][] errors = {{R.id.nameTextLayout, R.string.profile_load_project_name_empty},
                {R.id.descTextLayout, R.string.profile_load_project_desc_empty},
                {R.id.expireTextLayout, R.string.profile_load_project_expire_empty}};
        for (int[] e : errors) {
            assertEquals(act.getString(e[1]), String.valueOf(((TextInputLayout) act.findViewById(e[0])).getError()));
        }
        fill(tag, null);
        act.findViewById(R.id.load_project_expire_text).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 is March. The field shows day and
        // month padded to two digits, and the server keeps them unpadded.
        d.updateDate(2031, 2, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05.03.2031", text(act.getWindow().getDecorView(), R.id.load_project_expire_text));
        uploadAndAwaitToast(act.getString(R.string.toast_upload_message));
        Project p = find(NetworkUtils.getRetrofit(token).getUserProcessingProjects().toBlocking().first(), tag);
        assertEquals("video/mp4", p.getProjectType());
        assertEquals("5.3.2031", p.getExpireDate());
        // The stored path is a number, a colon and the picked file's name, and the stored bytes
        // equal the picked file's bytes.
        assertTrue(p.getFilePath().matches("\\d+:" + vid.getName()));
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(obj(p.getFilePath()).toPath()));

        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        nav(R.id.nav_proj_upload);
        pick(png);
        fill(tag, "05.03.2031");
        // A second upload under the same name gets the exists toast, and its stored copy is
        // removed afterwards.
        uploadAndAwaitToast(act.getString(R.string.profile_load_error_project_exists));
        await(() -> stored(png).length == 0);
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("token", "refused").commit();
        fill(tag + "2", null);
        // With a refused token the upload fails, nothing of the png is stored, and the advertiser
        // still has just the one processing project.
        uploadAndAwaitToast("Fail to upload project");
        assertEquals(0, stored(png).length);
        assertEquals(1, NetworkUtils.getRetrofit(token).getUserProcessingProjects().toBlocking().first().length);

        // The upload is started and the screen is left at once; the stored copy still appears, and
        // the current-projects list stays shown once the screen has settled.
        act.findViewById(R.id.loadToServerBtn).performClick(); // left while uploading: no answer touches the screen
        act.onBackPressed();
        await(() -> stored(png).length == 1);
        settle(500);
        assertEquals(AdvCurrentProjectsFragment.class, act.getSupportFragmentManager()
                .findFragmentById(R.id.profile_content_container).getClass());
    }

    @Test
    public void contentAnsweringAfterItsCardWasRemovedFillsThatCard() throws Exception {
        project(tag + "a", "image/png", LATER, true, true);
        project(tag + "b", "image/png", LATER, true, true);
        open();
        ArrayList<Project> ps = new ArrayList<>(Arrays.asList(NetworkUtils.getRetrofit(token).getActiveProjects().toBlocking().first()));
        // A separate adapter in DEFAULT mode with no menu listener, bound by hand so the test
        // controls when items are removed.
        EmptyRecyclerViewAdapter adapter = new EmptyRecyclerViewAdapter(act, ps, EmptyRecyclerViewAdapter.Modes.DEFAULT, null);
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(list(), 0);
        adapter.onBindViewHolder(card, 1);
        // Item 1 is removed after binding but before its content arrives, and the bound card's
        // image view must still become visible.
        adapter.removeItem(1); // before the content's address comes back
        await(() -> visible(card.itemView, R.id.item_proj_image));
    }
}
