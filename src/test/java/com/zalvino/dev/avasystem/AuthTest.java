/*
 * Drives the sign-in and registration screens under Robolectric against the in-process backend. It
 * checks field errors, the user-type choice, the screen started on success and what the app keeps
 * afterwards. Each test builds its own SignInUpActivity from an intent that carries the user type.
 * The helpers click views and then run the main looper, so posted work such as fragment changes
 * and dialogs is done before the asserts. Server answers arrive later than that, so submit and the
 * registration steps poll with await until the app reacts. Accounts use random emails, so one
 * test's data does not clash with another's; only the moderator credentials are shared.
 */
package com.zalvino.dev.avasystem;

import static com.zalvino.dev.avasystem.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvino.dev.avasystem.elements.InstructionActivity;
import com.zalvino.dev.avasystem.elements.MainMenuActivity;
import com.zalvino.dev.avasystem.elements.auth.SignInUpActivity;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.moderator.ModeratorProfileActivity;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * startBackend starts the server only on its first call. Calling it before each test makes
     * sure the base URL property is set before any activity sends a request.
     */
    @Before
    public void setUp() {
        startBackend();
    }

    /**
     * setup() runs create, start and resume, so the first fragment and its views can be found as
     * soon as this returns.
     */
    private static SignInUpActivity open(Intent intent) {
        return Robolectric.buildActivity(SignInUpActivity.class, intent).setup().get();
    }

    /**
     * With UNKNOWN the screen opens the type dialog that choose answers. With ADVERTISER or
     * MODERATOR the tests go straight to the login fields.
     */
    private static SignInUpActivity signIn(UserType type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), SignInUpActivity.class)
                .putExtra(MainMenuActivity.EXTRA_LOGIN, type));
    }

    /**
     * The register button swaps the form inside the same activity. Because click idles the looper,
     * the fragment change has run and the reg* views can be found on return.
     */
    private static SignInUpActivity regForm(UserType type) {
        SignInUpActivity a = signIn(type);
        click(a, R.id.goToRegisterBtn);
        return a;
    }

    /**
     * performClick runs the listener at once, and idle then runs what it posted. Answers from the
     * server come back later, so those steps need await instead.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text; nothing is checked until a button is clicked.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a null error into the text "null". That is why the tests compare
     * against "null" when they expect an error to be cleared.
     */
    private static String err(Activity a, int id) {
        return String.valueOf(((TextInputLayout) a.findViewById(id)).getError());
    }

    /**
     * Reads from the app's resources, so the asserts follow the current strings instead of fixed
     * text.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Picks the list item at index which in the latest AlertDialog, passing the same value as both
     * position and id. In the tests, 1 gives the advertiser header and 2 the moderator header.
     */
    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the intent of the screen the app started, or null if the login error showed instead.
     */
    private static Intent submit(Activity a, String email, String password) {
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        click(a, R.id.loginBtn);
        // nextStarted removes the intent from the shadow's queue, so the value seen inside the
        // lambda has to be kept. A one-element array lets the lambda store it, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Stops at the first of the two outcomes. await fails with an AssertionError after 10 s if
        // neither happens.
        await(() -> (next[0] = nextStarted(a)) != null || shown(a, R.id.errorLoginText) == View.VISIBLE);
        return next[0];
    }

    private static DatePickerDialog picker(Activity a) {
        // Clicking the birthdate field opens the date picker; the cast relies on it being the
        // latest dialog.
        click(a, R.id.regBirthdate);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickMarch5(DatePickerDialog dialog) {
        // The month is zero-based here, so Calendar.MARCH gives the date 5.3.1990. The field then
        // shows "05.03.1990", while the server keeps "5.3.1990", as the last test checks.
        dialog.updateDate(1990, Calendar.MARCH, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves the birthdate, the car fields and the terms box alone; the tests set or check those
     * themselves.
     */
    private static void fill(Activity a, String email, String password, String confirmation) {
        type(a, R.id.regName, "Ann");
        type(a, R.id.regSurname, "Lee");
        type(a, R.id.regMiddleName, "May");
        type(a, R.id.regEmail, email);
        type(a, R.id.regPassword, password);
        type(a, R.id.regConfPassword, confirmation);
    }

    @Test
    public void mainMenuOpensSignInAndInstructions() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        click(menu, R.id.btnSigninPerf);
        Intent next = nextStarted(menu);
        assertEquals(SignInUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UserType.UNKNOWN, next.getSerializableExtra(MainMenuActivity.EXTRA_LOGIN));
        click(menu, R.id.btnInstruct);
        // This nextStarted returns the instructions intent, because the sign-in intent was already
        // taken off the queue above.
        Activity instructions = Robolectric.buildActivity(InstructionActivity.class, nextStarted(menu)).setup().get();
        assertEquals(str(R.string.instruction_text), text(instructions, R.id.instruction_text));
    }

    @Test
    public void typeDialogSetsTheHeader() {
        SignInUpActivity a = signIn(UserType.UNKNOWN);
        choose(1);
        assertEquals(str(R.string.sign_in_as_av), text(a, R.id.signInHeader));
        // An advertiser can register, so the register button shows. After the switch button
        // reopens the dialog and the moderator is chosen, it is gone.
        assertEquals(View.VISIBLE, shown(a, R.id.goToRegisterBtn));
        click(a, R.id.switchUserTypeBtn);
        choose(2);
        assertEquals(str(R.string.sign_in_as_mod), text(a, R.id.signInHeader));
        assertEquals(View.GONE, shown(a, R.id.goToRegisterBtn));
    }

    @Test
    public void loginFieldChecks() {
        // recreated as on rotation: the restored login screen alone, and working
        SignInUpActivity a = Robolectric.buildActivity(SignInUpActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SignInUpActivity.class).putExtra(MainMenuActivity.EXTRA_LOGIN, UserType.ADVERTISER)).setup().recreate().get();
        // After recreate, which destroys and rebuilds the activity, exactly one fragment must be
        // present, not a restored one plus a new one.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        click(a, R.id.loginBtn);
        // Case one: both fields empty, so both fields show their empty-field errors.
        assertEquals(str(R.string.login_email_error), err(a, R.id.emailTextLayout));
        assertEquals(str(R.string.login_passwd_error), err(a, R.id.passwordTextLayout));
        type(a, R.id.email, "ann");
        type(a, R.id.password, "x");
        click(a, R.id.loginBtn);
        // Case two: "ann" is not a valid email. The one-character password passes the login check,
        // so its error clears.
        assertEquals(str(R.string.login_email_invalid), err(a, R.id.emailTextLayout));
        assertEquals("null", err(a, R.id.passwordTextLayout));
        type(a, R.id.email, newEmail());
        type(a, R.id.password, "");
        click(a, R.id.loginBtn);
        // Case three: a valid email with an empty password. The email error clears and the
        // password error comes back; the button never gave way to a request.
        assertEquals("null", err(a, R.id.emailTextLayout));
        assertEquals(str(R.string.login_passwd_error), err(a, R.id.passwordTextLayout));
        assertEquals(View.VISIBLE, shown(a, R.id.loginBtn));
    }

    @Test
    public void userLoginKeepsTokenRegistersPushTokenAndOpensProfile() {
        User user = register(UserType.ADVERTISER);
        SignInUpActivity a = signIn(UserType.ADVERTISER);
        Intent next = submit(a, user.getEmail(), PASSWORD);
        // The profile screen receives the User as the serializable extra "user_profile". The login
        // screen finishes, so Back does not lead to it again.
        assertEquals(AdvertiserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getEmail(), ((User) next.getSerializableExtra("user_profile")).getEmail());
        assertTrue(a.isFinishing());
        // The token stored in preferences is usable: a profile call made with it returns the same
        // account.
        assertEquals(user.getEmail(), NetworkUtils.getRetrofit(token()).getUserProfile().toBlocking().first().getEmail());
        String push = FirebaseInstanceId.getInstance().getToken();
        // The push token reaches the server without the test waiting for it, so the server is
        // polled until it holds the current instance token.
        await(() -> push.equals(server().pushToken(user.getEmail())));
    }

    @Test
    public void leavingDuringLoginDropsItsAnswer() {
        User user = register(UserType.ADVERTISER);
        SignInUpActivity a = signIn(UserType.ADVERTISER);
        type(a, R.id.email, user.getEmail());
        type(a, R.id.password, PASSWORD);
        // Clicking without idling leaves the login request unanswered while the user moves on to
        // registration.
        a.findViewById(R.id.loginBtn).performClick();
        a.findViewById(R.id.goToRegisterBtn).performClick();
        a.getSupportFragmentManager().executePendingTransactions(); // left before the answer is handled
        // Runs the looper for 1 s so that a late answer would be handled. It must store no token,
        // start no screen and leave the registration form as it is.
        settle(1000);
        assertNull(token());
        assertNull(nextStarted(a));
        assertNotNull(a.findViewById(R.id.regRegisterBtn));
    }

    @Test
    public void moderatorLoginOpensModeratorProfile() {
        // Uses the moderator account that the backend accepts with the shared credentials.
        Intent next = submit(signIn(UserType.MODERATOR), MODERATOR, MODERATOR_PASSWORD);
        assertEquals(ModeratorProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void typeMismatchAndBadCredentialsShowTheError() {
        User performer = register(UserType.PERFORMER);
        // Two failing cases on the advertiser form: a performer's correct password (wrong account
        // type) and a wrong password. Both must show the common error, hide the progress bar and
        // bring the button back.
        for (String password : new String[] {PASSWORD, "Wrong1234"}) {
            SignInUpActivity a = signIn(UserType.ADVERTISER);
            assertNull(submit(a, performer.getEmail(), password));
            assertEquals(str(R.string.login_common_error), text(a, R.id.errorLoginText));
            assertEquals(View.VISIBLE, shown(a, R.id.loginBtn));
            assertEquals(View.GONE, shown(a, R.id.loginPB));
        }
    }

    @Test
    public void registerFormDatePickerAndTerms() {
        // An advertiser's form hides the car fields; a performer's form shows them.
        assertEquals(View.GONE, shown(regForm(UserType.ADVERTISER), R.id.regCarModelTextLayout));
        SignInUpActivity a = regForm(UserType.PERFORMER);
        assertEquals(View.VISIBLE, shown(a, R.id.regCarModelTextLayout));
        assertEquals(View.VISIBLE, shown(a, R.id.regCarNumberTextLayout));

        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = picker(a);
        // An empty birthdate opens the picker on today's date.
        assertEquals(now.get(Calendar.YEAR), dialog.getDatePicker().getYear());
        assertEquals(now.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
        assertEquals(now.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
        pickMarch5(dialog);
        assertEquals("05.03.1990", text(a, R.id.regBirthdate));
        // When the picker is opened again, it starts from the date already chosen.
        assertEquals(Calendar.MARCH, picker(a).getDatePicker().getMonth());

        click(a, R.id.termsOfUseBtn);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals(str(R.string.terms_of_use_text), ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void registerChecks() {
        SignInUpActivity a = regForm(UserType.PERFORMER);
        // "secret123" fails the password rule, while PASSWORD, which differs only in its capital
        // first letter, passes it in the next test. The confirmation does not match, the car
        // fields are empty and the terms box is unchecked, so all four errors and both red terms
        // labels must appear at once.
        fill(a, newEmail(), "secret123", "other");
        click(a, R.id.regRegisterBtn);
        assertEquals(str(R.string.reg_passwd_invalid), err(a, R.id.regPasswordLayout));
        assertEquals(str(R.string.reg_passwd_not_match), err(a, R.id.regConfPasswordTextLayout));
        assertEquals(str(R.string.reg_car_model_empty), err(a, R.id.regCarModelTextLayout));
        assertEquals(str(R.string.reg_car_number_empty), err(a, R.id.regCarNumberTextLayout));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.regTermsAgree)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.termsOfUseBtn)).getCurrentTextColor());
        assertEquals(View.VISIBLE, shown(a, R.id.regRegisterBtn));
    }

    @Test
    public void registerDuplicateThenSuccessBackToSignIn() {
        User existing = register(UserType.ADVERTISER);
        SignInUpActivity a = regForm(UserType.ADVERTISER);
        fill(a, existing.getEmail(), PASSWORD, PASSWORD);
        pickMarch5(picker(a));
        ((CheckBox) a.findViewById(R.id.regTermsAgree)).setChecked(true);
        click(a, R.id.regRegisterBtn);
        // An email that is already registered gets an error back from the server, so the form
        // waits for the common error text.
        await(() -> shown(a, R.id.errorRegTextView) == View.VISIBLE);
        assertEquals(str(R.string.reg_common_error), text(a, R.id.errorRegTextView));

        String email = newEmail();
        // The same filled form is submitted again with only the email changed. On success the
        // screen returns to advertiser sign-in.
        type(a, R.id.regEmail, email);
        click(a, R.id.regRegisterBtn);
        await(() -> a.findViewById(R.id.signInHeader) != null);
        assertEquals(str(R.string.sign_in_as_av), text(a, R.id.signInHeader));
        // Logs in through the api directly with "advertiser" as the type, so no preference is
        // touched. This shows the account exists and its birthdate is stored without leading
        // zeros.
        String token = NetworkUtils.getRetrofit().loginUser(email, PASSWORD, "advertiser").toBlocking().first().getMessage();
        assertEquals("5.3.1990", NetworkUtils.getRetrofit(token).getUserProfile().toBlocking().first().getBirthdate());
    }
}
