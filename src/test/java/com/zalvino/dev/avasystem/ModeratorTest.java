/*
 * Drives the moderator profile screen against the backend. It covers the active-projects list with
 * stop, resume and delete, and the processing list with approve and decline. Each project is
 * uploaded by a newly registered advertiser, and each step checks both the row on screen and what
 * the backend returns to the moderator's api client. The fields list and menu tell row and click
 * which list and which row menu to search, so they must be set after the screen is opened and
 * changed whenever the screen switches. The tall h2000dp screen gives the list room for its rows,
 * which matters because row scans only the child views that exist.
 */
package com.zalvino.dev.avasystem;

import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvino.dev.avasystem.elements.profile.moderator.*;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.network.RetroInterface;
import com.zalvino.dev.avasystem.users.UserType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ModeratorTest {
    /**
     * The moderator's api client, built in setUp from a fresh moderator login and used to check
     * the backend behind the screen.
     */
    private RetroInterface mod;
    private ModeratorProfileActivity act;
    /**
     * View ids of the current list and of the menu inside each row; the tests set them per screen.
     */
    private int list, menu;

    @Before
    public void setUp() {
        startBackend();
        mod = NetworkUtils.getRetrofit(login(MODERATOR, MODERATOR_PASSWORD, true));
    }

    /**
     * Each upload registers and logs in a new advertiser, which also replaces the token in
     * preferences. That is why open logs the moderator in again. The random UUID name makes rows
     * easy to tell apart.
     */
    private String upload() {
        String name = "p" + UUID.randomUUID();
        NetworkUtils.getRetrofit(login(register(UserType.ADVERTISER).getEmail(), PASSWORD, false))
                .uploadProject(name, "d", "12.31.2099", "image/png", "x.png").toBlocking().first();
        return name;
    }

    /**
     * Linear search by name; null when the project is not in the list.
     */
    private static Project find(Project[] ps, String name) {
        for (Project p : ps) if (p.getName().equals(name)) return p;
        return null;
    }

    private Project active(String name) {
        return find(mod.getAllActiveProjects().toBlocking().first(), name);
    }

    private Project processing(String name) {
        return find(mod.getProcessingProjects().toBlocking().first(), name);
    }

    private void open() {
        // The screen's actions use the token in preferences, as the bad-token step shows, so this
        // login must come after any upload.
        login(MODERATOR, MODERATOR_PASSWORD, true);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ModeratorProfileActivity.class)
                .putExtra("user_profile", mod.getUserProfile().toBlocking().first());
        act = Robolectric.buildActivity(ModeratorProfileActivity.class, i).setup().visible().get();
    }

    private Object screen() {
        // Returns the Class of the fragment shown, so tests compare it with a fragment class.
        return act.getSupportFragmentManager().findFragmentById(R.id.profile_content_container).getClass();
    }

    /** The list row showing the project, or null. */
    private View row(String name) {
        // Advances the looper clock by 500 ms, so posted and delayed work up to that time runs
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup rv = act.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.item_proj_name)).getText().toString())) return r;
        }
        return null;
    }

    private String status(String name) {
        return ((TextView) row(name).findViewById(R.id.item_proj_status)).getText().toString();
    }

    private void click(String name, int button, int toast) {
        // Clears earlier toasts, so the wait below only accepts one raised by this press. A toast
        // of 0 means no toast is expected and nothing is waited for.
        ShadowToast.reset();
        row(name).findViewById(menu).findViewById(button).performClick();
        if (toast != 0) await(() -> act.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void managesActiveProjects() {
        String name = upload();
        // Approved through the api before the screen opens, so it appears in the manage list as
        // Active.
        mod.approveProject(processing(name).getId()).toBlocking().first();
        open();
        assertEquals(ManageProjectsFragment.class, screen());
        list = R.id.manage_projects_list;
        menu = R.id.right_manage_menu;
        // The list fills after the server answers, so the test waits for the row.
        await(() -> row(name) != null);
        assertEquals("Active", status(name));

        // The second button stops and the first resumes. The row shows capitalised text while the
        // backend keeps the lowercase status.
        click(name, R.id.right_menu_second_btn, R.string.action_set_success);
        assertEquals("Stopped", status(name));
        assertEquals("stopped", active(name).getStatus());
        click(name, R.id.right_menu_first_btn, R.string.action_set_success);
        assertEquals("Active", status(name));
        assertEquals("active", active(name).getStatus());

        // With a token the server rejects, stopping fails with the fail toast and the row stays
        // Active. The login below restores the token for the next steps.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("token", "bad").commit();
        click(name, R.id.right_menu_second_btn, R.string.action_sent_fail);
        assertEquals("Active", status(name));
        login(MODERATOR, MODERATOR_PASSWORD, true);

        // The third button asks first: the negative answer keeps the row and the project, and the
        // positive answer deletes both.
        click(name, R.id.right_menu_third_btn, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(row(name));
        assertNotNull(active(name));
        click(name, R.id.right_menu_third_btn, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> row(name) == null);
        assertNull(active(name));
    }

    @Test
    public void reviewsProcessingProjects() {
        String a = upload(), b = upload(), c = upload();
        open();
        ((NavigationView) act.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_mod_processing, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModProcessingProjectsFragment.class, screen());
        list = R.id.projects_list;
        menu = R.id.right_process_menu;
        // Three uploads, each checked for a row of its own, before any row moves.
        await(() -> row(a) != null && row(b) != null && row(c) != null);

        // Newest first: removing the top row moves the others up under their buttons; the row
        // that leaves in that move ignores a press instead of acting on its neighbour.
        View leaving = row(b);
        click(c, R.id.right_menu_first_btn, R.string.project_approved);
        leaving.findViewById(menu).findViewById(R.id.right_menu_second_btn).performClick();
        // The latest toast is still the approval one, so the press on the row that left sent no
        // decline.
        assertEquals(act.getString(R.string.project_approved), ShadowToast.getTextOfLatestToast());
        assertNull(row(c));
        assertEquals("active", active(c).getStatus());
        click(b, R.id.right_menu_second_btn, R.string.project_declined);
        assertNull(row(b));
        assertNull(active(b));
        assertNull(processing(b));
        // The project is approved through the api behind the screen, so approving it again from
        // its row fails and the row stays.
        mod.approveProject(processing(a).getId()).toBlocking().first();
        click(a, R.id.right_menu_first_btn, R.string.action_sent_fail);
        assertNotNull(row(a));

        // Back returns to the manage list. list is pointed at that screen's view, where the
        // approved project c now shows.
        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ManageProjectsFragment.class, screen());
        list = R.id.manage_projects_list;
        await(() -> row(c) != null);
    }
}
