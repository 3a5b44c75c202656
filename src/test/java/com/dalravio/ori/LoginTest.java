package com.dalravio.ori;

import static com.dalravio.ori.Screen.type;
import static com.dalravio.ori.StandIns.context;
import static com.dalravio.ori.StandIns.dataset;
import static com.dalravio.ori.StandIns.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.particle.android.sdk.cloud.ParticleCloudSDK;

/**
 * Resuming a session, logging in and picking the device through the launcher
 * LoginActivity, and the input checks, failure dialogs and device rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The account used by most tests; logging in with it picks BEN_DEVICE.
     */
    static final String BEN = "ben@example.com";
    static final String BEN_DEVICE = "e00fce680a1b2c3d4e5f0003";
    /**
     * The two devices of the second account, with ANN_BED as its first.
     */
    static final String ANN_BED = "e00fce680a1b2c3d4e5f0001";
    static final String ANN_CLOSET = "e00fce680a1b2c3d4e5f0002";

    /** The activity started next (waiting for it), taken off the list; null if none comes. */
    static Intent next(Activity activity) {
        // The waitUntil result is ignored: if nothing starts in time, getNextStartedActivity gives
        // null.
        StandIns.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike peek, get removes the intent, so the next call looks at the activity started
        // after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextClass(Activity activity) {
        Intent intent = next(activity);
        // Null when no activity came; otherwise the fully qualified class name of the component.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The message of the dialog on top, which is then closed; null when none is showing. */
    static String dialog() {
        String text = Screen.dialog();
        if (text != null) {
            // Closing the dialog leaves the form usable for the next case in a loop.
            ShadowDialog.getLatestDialog().dismiss();
        }
        return text;
    }

    /** Hands the child's result to the activity that started it with request. */
    static void returnResult(Activity parent, Intent request, Activity child) {
        // Robolectric does not deliver results between activities by itself; this passes on the
        // child's code and data.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Signs in through the app's pool, so the next launch finds a cached session. */
    static void signIn(String email, String password) {
        StandIns.start();
        // getSession calls back into the handler: getAuthenticationDetails supplies the
        // credentials, and continueTask resumes the sign-in so the pool keeps the session.
        AppDelegate.getInstance(context()).getPool(context()).getUser(email).getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                // The null argument means no validation data is sent.
                continuation.setAuthenticationDetails(new AuthenticationDetails(email, password, null));
                continuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                // A failed sign-in fails the test from inside the callback.
                throw new AssertionError(exception);
            }
        });
    }

    /** Launches the app with the cached session and gives the activity it opens. */
    static String resume() {
        Activity login = StandIns.launch(new Intent(context(), LoginActivity.class));
        // Waits for LoginActivity to open its next screen from the cached session.
        String opened = nextClass(login);
        // A resumed session never shows the form.
        assertFalse(login.findViewById(R.id.email).isShown());
        return opened;
    }

    @Test
    public void resumesCachedSessionWithoutForm() {
        // No cached user: the form shows and nothing opens.
        Activity first = form();
        // Without a cached user, nothing is started.
        assertNull(shadowOf(first).peekNextStartedActivity());

        signIn(BEN, "Maple-Leaf-77");
        // A type already cached for the device is used as it is, not asked again.
        dataset().put(BEN_DEVICE + ".type", "20");
        assertEquals(MainActivity.class.getName(), resume());
        assertEquals(BEN_DEVICE, AppDelegate.getInstance(context()).getPhoton().getID());
        // The cached 20 is kept and not replaced by an answer from the device.
        assertEquals("20", dataset().get(BEN_DEVICE + ".type"));
    }

    @Test
    public void logInOpensMainThenRestoresFormWithoutPassword() {
        Activity login = form();
        // The mixed-case address still logs in.
        type(login, "Ben@Example.COM", "Maple-Leaf-77");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The done action on the password field submits the form like the button, and the button
        // bar hides while the login runs.
        assertFalse(login.findViewById(R.id.log_in_sign_up_button_bar).isShown());

        assertEquals(MainActivity.class.getName(), nextClass(login));
        assertTrue(ParticleCloudSDK.getCloud().isLoggedIn());
        assertEquals(BEN_DEVICE, AppDelegate.getInstance(context()).getPhoton().getID());
        // The device had no cached type: "1/0/1" was asked and the answer cached.
        assertEquals("13", dataset().get(BEN_DEVICE + ".type"));

        // After five seconds of main-looper time, the button shows again and the password field is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(login.findViewById(R.id.log_in_button).isShown());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void logInChecksEmailThenPassword() {
        Activity login = form();
        // Each row is email, password, expected message. The email is checked first, so the first
        // four rows fail on the email even with a password typed, and only the last row reaches
        // the password check.
        Object[][] cases = {
                {"", "", R.string.emailIncomplete},
                {"ben", "", R.string.emailInvalid},
                {"ben@example", "x", R.string.emailInvalid},
                {"ben.example.com", "x", R.string.emailInvalid},
                {BEN, "", R.string.passwordIncomplete},
        };
        for (Object[] c : cases) {
            type(login, (String) c[0], (String) c[1]);
            login.findViewById(R.id.log_in_button).performClick();
            // The email is the assertion message, so a failing row names itself.
            assertEquals((String) c[0], login.getString((Integer) c[2]), dialog());
            assertTrue(login.findViewById(R.id.log_in_sign_up_button_bar).isShown());
        }
    }

    @Test
    public void logInFailuresShowTheirDialogs() {
        Activity login = form();
        type(login, "nobody@example.com", "Whatever-1");
        login.findViewById(R.id.log_in_button).performClick();
        // The button is unclickable while the call runs, so waiting for it to come back means the
        // failure has been handled.
        assertTrue(StandIns.waitUntil(() -> login.findViewById(R.id.log_in_button).isClickable()));
        assertEquals(login.getString(R.string.userNotFound), dialog());

        type(login, BEN, "Wrong-pass-1");
        login.findViewById(R.id.log_in_button).performClick();
        assertFalse(login.findViewById(R.id.log_in_button).isClickable());
        assertTrue(StandIns.waitUntil(() -> login.findViewById(R.id.log_in_button).isClickable()));
        assertEquals(login.getString(R.string.wrongCredentials), dialog());
        assertTrue(login.findViewById(R.id.log_in_sign_up_button_bar).isShown());
        // A failed login opens no screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void severalDevicesPickNewThenLastThenFirst() {
        signIn("ann@example.com", "Sunrise-2024");
        // Stored ids that match no device fall through to the first device.
        dataset().put(context().getString(R.string.newDeviceKey), "gone");
        dataset().put(context().getString(R.string.lastDeviceKey), "gone");
        assertEquals(MainActivity.class.getName(), resume());
        assertEquals(ANN_BED, AppDelegate.getInstance(context()).getPhoton().getID());
        // Resuming asked the first device for its type, 18, and cached it.
        assertEquals("18", dataset().get(ANN_BED + ".type"));

        // The last device used comes before the first. It is offline: no type is cached and the
        // main screen opens all the same.
        dataset().put(context().getString(R.string.lastDeviceKey), ANN_CLOSET);
        assertEquals(MainActivity.class.getName(), resume());
        assertEquals(ANN_CLOSET, AppDelegate.getInstance(context()).getPhoton().getID());
        assertNull(dataset().get(ANN_CLOSET + ".type"));

        // A newly set-up device comes before the last one.
        dataset().put(context().getString(R.string.newDeviceKey), ANN_BED);
        assertEquals(MainActivity.class.getName(), resume());
        assertEquals(ANN_BED, AppDelegate.getInstance(context()).getPhoton().getID());
    }

    @Test
    public void noDevicesStartsSetupFromFormButLogsOutResumedSession() {
        StandIns.start().addConfirmedUser("nodevice@example.com", "Empty-home-1", "Noa", "+15555550199");
        Activity login = form();
        // A stale new-device entry is stored so the test can check that a login without devices
        // clears it.
        dataset().put(context().getString(R.string.newDeviceKey), ANN_BED);
        type(login, "nodevice@example.com", "Empty-home-1");
        login.findViewById(R.id.log_in_button).performClick();
        // Any setup-library screen counts here.
        assertTrue(nextClass(login).startsWith("io.particle.android.sdk.devicesetup"));
        assertNull(dataset().get(context().getString(R.string.newDeviceKey)));

        // Relaunching with the session that the form login cached: with no devices, the resumed
        // path logs out and shows the form instead of starting setup.
        Activity again = StandIns.launch(new Intent(context(), LoginActivity.class));
        assertTrue(StandIns.waitUntil(() -> again.findViewById(R.id.email).isShown()));
        StandIns.settle();
        // Settling first lets pending work finish before the test checks that nothing was started.
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertFalse(ParticleCloudSDK.getCloud().isLoggedIn());
    }
}
