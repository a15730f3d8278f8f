/*
 * Runs the account flows end to end. AccountActivity is opened for sign-up or sign-in through an
 * extra, and forms are filled and submitted by helpers that idle the main looper. Results are read
 * from toasts, dialogs, the ContentServer's user table and UserSession. setUp logs out before each
 * test so no session carries over. One test points ApiFactory's cached client at a closed port
 * through reflection and clears it again, and another shows the bearer token goes out only while
 * signed in, even from a client obtained earlier.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.base.Wait;
import com.cyrelor.base.core.util.PasswordUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/** Sign up, sign in, reset password and sign out through AccountActivity and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // UserSession is a process-wide singleton, so without this a session from an earlier test
        // would carry into this one.
        UserSession.getInstance(app).logout();
    }

    private AccountActivity open(String request) {
        Intent intent = new Intent(app, AccountActivity.class).putExtra("extra_account_intent", request);
        // The extra chooses which form the activity shows; setup takes it through create, start
        // and resume before it is returned.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /**
     * idsAndTexts alternates a view id and its text, so its length must be even; every EditText is
     * filled before the button is clicked.
     */
    private static void submit(AccountActivity activity, int button, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        activity.findViewById(button).performClick();
        // Idling the main looper runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signUp(AccountActivity activity, String name, String email, String email2, String pw, String pw2) {
        submit(activity, R.id.signup_button, R.id.signup_user_name, name, R.id.signup_email, email,
                R.id.signup_email_again, email2, R.id.signup_password, pw, R.id.signup_password_again, pw2);
    }

    private void waitForToast(int message) throws InterruptedException {
        // Polls until the latest toast has exactly this resource's text, since toasts from network
        // replies come some time after the click.
        Wait.until(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpRefusesEachBadFieldWithItsMessage() {
        AccountActivity activity = open("extra_signup");
        // Each row breaks one field in turn: empty name, mismatched emails, mismatched passwords,
        // an address without @, and an empty password; messages holds the expected toast for the
        // same row.
        String[][] forms = {
                {"", "ann@example.com", "ann@example.com", "pw", "pw"},
                {"Ann", "ann@example.com", "anne@example.com", "pw", "pw"},
                {"Ann", "ann@example.com", "ann@example.com", "pw", "pw2"},
                {"Ann", "ann-example.com", "ann-example.com", "pw", "pw"},
                {"Ann", "ann@example.com", "ann@example.com", "", ""}};
        int[] messages = {R.string.name_is_empty, R.string.emails_do_not_match, R.string.passwords_do_not_match,
                R.string.pref_invalid_email, R.string.pref_enter_a_password};
        for (int i = 0; i < forms.length; i++) {
            // The same activity is reused, and every field is overwritten on each pass, so only
            // that row's fault is present.
            signUp(activity, forms[i][0], forms[i][1], forms[i][2], forms[i][3], forms[i][4]);
            // Read without waiting, so validation runs on the click and shows its toast before any
            // request is made.
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected forms reached the server.
        assertFalse(ContentServer.users.containsKey("ann@example.com"));
    }

    @Test
    public void signUpCreatesTheUserAndShowsTheVerifyDialog() throws Exception {
        // what the HTTP client logs, here where the build is not debuggable
        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects every message logged under OkHttpClient's logger name while the sign-up runs.
        Handler log = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(log);
        AccountActivity activity = open("extra_signup");
        signUp(activity, "Cleo", "cleo@example.com", "cleo@example.com", "secret", "secret");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(log);
        // The email must not appear in any logged message, so request bodies are not logged in
        // this build.
        assertFalse(String.join("\n", logged).contains("cleo@example.com"));
        // The server stored the name typed in the form under the email as key.
        assertEquals("Cleo", ContentServer.users.get("cleo@example.com").get("name").getAsString());
        assertEquals("cleo@example.com", UserSession.getInstance(app).getEmail());

        // Confirming the verify dialog ends the account screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpTellsOfAServerItCannotReach() throws Exception {
        // the client is built anew, for a closed port
        ReflectionHelpers.setStaticField(ApiFactory.class, "apiClient", null);
        // Nothing listens on port 1 here, so the connection fails and the generic error toast is
        // expected.
        ReflectionHelpers.setStaticField(ApiFactory.class, "baseUrl", "http://127.0.0.1:1/");
        try {
            AccountActivity activity = open("extra_signup");
            signUp(activity, "Fay", "fay@example.com", "fay@example.com", "secret", "secret");
            waitForToast(R.string.pref_unknown_error);
        } finally {
            // Both fields are cleared so the next getApiClient builds a client for the default
            // address again; left set, every later test would go to the closed port.
            ReflectionHelpers.setStaticField(ApiFactory.class, "apiClient", null);
            ReflectionHelpers.setStaticField(ApiFactory.class, "baseUrl", null);
        }
    }

    @Test
    public void signInShowsTheUserInTheDrawerAndLaterRequestsCarryItsToken() throws Exception {
        // The user is created directly through the API, with the password passed through
        // PasswordUtils.encode; the sign-in form below is given the plain text.
        ApiFactory.getApiClient(app).signUp(new SignupParams("dan@example.com", PasswordUtils.encode("secret"), "Dan")).execute();
        AccountActivity activity = open("extra_signin");
        // A wrong password shows the sign-in error and leaves the user signed out.
        submit(activity, R.id.signin_button, R.id.signin_email, "dan@example.com", R.id.signin_password, "wrong");
        waitForToast(R.string.error_signin);
        assertFalse(UserSession.getInstance(app).isLoggedIn());

        // Set to true so the assertion below can see the sign-in clear it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sentTokenToServer", true).commit();
        // Only the password is refilled; the email typed earlier stays in its field.
        submit(activity, R.id.signin_button, R.id.signin_password, "secret");
        Wait.until(activity::isFinishing);
        // the device is registered again, as a job (a started JobIntentService would do nothing)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        // getNextStartedService is null only if no startService call was made during sign-in.
        assertNull(shadowOf((android.app.Application) app).getNextStartedService());

        ApiClient signedIn = ApiFactory.getApiClient(app);
        // This client was obtained after sign-in, and its request is the latest hit on /config.
        signedIn.config().execute();
        List<ContentServer.Hit> hits = ContentServer.hits("/config");
        // The header is the lowercase word bearer, a space and the session token.
        assertEquals("bearer " + UserSession.getInstance(app).getToken(), hits.get(hits.size() - 1).authorization);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("seen_onboarding", true).commit();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = drawer.findViewById(R.id.nameLabel);
        TextView email = drawer.findViewById(R.id.emailLabel);
        assertEquals("Dan", name.getText().toString());
        assertEquals("dan@example.com", email.getText().toString());

        // Signing out through ApiFactory clears the token and the drawer's labels; the email label
        // falls back to the sign-in prompt.
        ApiFactory.logout(drawer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", name.getText().toString());
        assertEquals(app.getString(R.string.sign_in_sign_up_label), email.getText().toString());
        assertNull(UserSession.getInstance(app).getToken());
        // a client made before the sign-out no longer sends the token
        signedIn.config().execute();
        hits = ContentServer.hits("/config");
        // The request has no Authorization header at all, so the token must be read as each
        // request is made, not when the client was built.
        assertNull(hits.get(hits.size() - 1).authorization);
    }

    @Test
    public void resetPasswordConfirmsAKnownEmailAndShowsTheServersMessageForAnUnknownOne() throws Exception {
        ApiFactory.getApiClient(app).signUp(new SignupParams("eve@example.com", PasswordUtils.encode("secret"), "Eve")).execute();
        AccountActivity activity = open("extra_signin");
        // The forgot-password button switches the activity to the reset form before its field is
        // filled.
        activity.findViewById(R.id.forgot_password_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        submit(activity, R.id.send_reset_email_button, R.id.email_to_reset, "eve@example.com");
        waitForToast(R.string.pref_password_reset);
        submit(activity, R.id.send_reset_email_button, R.id.email_to_reset, "nobody@example.com");
        // For an unknown address the toast shows the server's own message text rather than a
        // string resource.
        Wait.until(() -> "No account for nobody@example.com".equals(ShadowToast.getTextOfLatestToast()));
    }
}
