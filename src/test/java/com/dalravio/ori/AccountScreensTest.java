/*
 * Drives the sign-up, email-verification and forgot-password screens under Robolectric, starting
 * each one from the login form and handing each screen's result back to the screen that opened it.
 * The accounts each test uses are either new addresses made unique per call, or are registered
 * beforehand through the delegate's pool or the server returned by StandIns.start. Codes are read
 * from that server with lastCode rather than typed by hand. Input checks run row by row from
 * tables, and the finished flows end with the login form starting device setup.
 */
package com.dalravio.ori;

import static com.dalravio.ori.LoginTest.dialog;
import static com.dalravio.ori.LoginTest.next;
import static com.dalravio.ori.LoginTest.nextClass;
import static com.dalravio.ori.LoginTest.returnResult;
import static com.dalravio.ori.Screen.text;
import static com.dalravio.ori.StandIns.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.aws.AwsStandInServer;

/**
 * Signing up, verifying the email and resetting the password, each screen opened from the
 * launcher's buttons or flows as the app opens it, and the checks those screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /** Opens the sign-up screen from the launcher's button. */
    static Activity signUpScreen(Activity login, Intent[] request) {
        // The intent that opened the sign-up screen is stored in request[0], so the caller can
        // later hand the screen's result back to the login form with returnResult.
        login.findViewById(R.id.sign_up_button).performClick();
        request[0] = next(login);
        return StandIns.launch(request[0]);
    }

    /**
     * All five fields are typed on every call, empty strings included, so text left from an
     * earlier case never carries into the next one.
     */
    static void fill(Activity signUp, String name, String email, String phone, String password, String repeat) {
        Screen.type(signUp, R.id.name_edit_text, name);
        Screen.type(signUp, R.id.email_edit_text, email);
        Screen.type(signUp, R.id.phone_edit_text, phone);
        Screen.type(signUp, R.id.password_edit_text, password);
        Screen.type(signUp, R.id.repeat_password_edit_text, repeat);
    }

    /** Types the code into the verify screen and confirms; true once it has returned RESULT_OK. */
    static boolean confirm(Activity verify, String code) {
        Screen.type(verify, R.id.verification_edit_text, code);
        verify.findViewById(R.id.start_button).performClick();
        ProgressBar bar = verify.findViewById(R.id.verify_progress);
        // A progress value above zero marks the confirm request as started; idling the main looper
        // for 15 seconds of Robolectric time then lets delayed main-thread work run before the
        // finishing state and result code are read.
        StandIns.waitUntil(() -> bar.getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        return verify.isFinishing() && shadowOf(verify).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void signUpVerifiesEmailAndLogsIn() {
        Activity login = form();
        String email = unique("Sam");
        Screen.type(login, R.id.email, email);
        Intent[] request = new Intent[1];
        Activity signUp = signUpScreen(login, request);
        // The address on the login form has a capital letter; the sign-up screen shows it
        // lowercased.
        assertEquals(email.toLowerCase(), text(signUp, R.id.email_edit_text));

        // The replacement view opens the terms link, and the sign-up button stays hidden until the
        // terms switch is turned on.
        signUp.findViewById(R.id.replacement).performClick();
        assertEquals(Uri.parse(signUp.getString(R.string.terms_uri)), next(signUp).getData());
        assertFalse(signUp.findViewById(R.id.sign_up_button).isShown());
        ((CompoundButton) signUp.findViewById(R.id.terms_switch)).setChecked(true);
        fill(signUp, "Sam", email.toLowerCase(), "5551234567", "Secret-123", "Secret-123");
        signUp.findViewById(R.id.sign_up_button).performClick();

        Intent verifyIntent = next(signUp);
        assertEquals(VerifyEmailActivity.class.getName(), verifyIntent.getComponent().getClassName());
        // The ten-digit phone 5551234567 now reads +15551234567, while the twelve-digit number in
        // the next test only gains the plus.
        assertEquals("+15551234567", text(signUp, R.id.phone_edit_text));
        Activity verify = StandIns.launch(verifyIntent);
        // confirm is true only if the verify screen finishes with RESULT_OK.
        assertTrue(confirm(verify, StandIns.server.lastCode(email.toLowerCase())));

        // Results go back innermost first: verify to sign-up, which then finishes, and sign-up to
        // the login form, which gets the email and password and logs in.
        returnResult(signUp, verifyIntent, verify);
        assertTrue(signUp.isFinishing());
        returnResult(login, request[0], signUp);
        assertEquals(email.toLowerCase(), text(login, R.id.email));
        assertEquals("Secret-123", text(login, R.id.password));
        // The new account has no system yet: logged in, the device setup starts.
        assertTrue(nextClass(login).startsWith("io.particle.android.sdk.devicesetup"));
    }

    @Test
    public void signUpChecksFieldsInOrderAndNormalisesPhone() {
        Activity login = form();
        Intent[] request = new Intent[1];
        Activity signUp = signUpScreen(login, request);
        ((CompoundButton) signUp.findViewById(R.id.terms_switch)).setChecked(true);
        // Each row fills fields up to and including the first bad one, which proves the check
        // order: name, email presence, email format, phone presence, phone length (nine digits
        // fail), password, then match. The repeat field is always Secret-123, so only the
        // Other-123 row reaches the mismatch check.
        Object[][] cases = {
                {"", "", "", "", R.string.nameIncomplete},
                {"Ann", "", "", "", R.string.emailIncomplete},
                {"Ann", "ann@example", "", "", R.string.emailInvalid},
                {"Ann", "ann@example.com", "", "", R.string.phoneIncomplete},
                {"Ann", "ann@example.com", "555123456", "", R.string.phoneInvalid},
                {"Ann", "ann@example.com", "5551234567", "", R.string.passwordIncomplete},
                {"Ann", "ann@example.com", "5551234567", "Other-123", R.string.passwordMismatch},
        };
        for (Object[] c : cases) {
            fill(signUp, (String) c[0], (String) c[1], (String) c[2], (String) c[3], "Secret-123");
            signUp.findViewById(R.id.sign_up_button).performClick();
            assertEquals(signUp.getString((Integer) c[4]), dialog());
        }
        // After all those failed presses the phone still has no plus, so it is rewritten only once
        // every check passes.
        assertEquals("5551234567", text(signUp, R.id.phone_edit_text));

        // All checks pass: the phone gets its "+" and the taken email its own dialog.
        fill(signUp, "Ann", "ann@example.com", "445551234567", "Secret-123", "Secret-123");
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals("+445551234567", text(signUp, R.id.phone_edit_text));
        assertTrue(StandIns.waitUntil(() -> signUp.findViewById(R.id.sign_up_button).isClickable()));
        assertEquals("That email is already in use.", dialog());

        // Cancel hands the typed email and password back without logging in.
        signUp.findViewById(R.id.cancel_button).performClick();
        returnResult(login, request[0], signUp);
        assertEquals("ann@example.com", text(login, R.id.email));
        assertEquals("Secret-123", text(login, R.id.password));
        // The button bar still showing means the form did not start logging in.
        assertTrue(login.findViewById(R.id.log_in_sign_up_button_bar).isShown());
    }

    @Test
    public void verifyEmailFromUnconfirmedLogIn() {
        // The account is created through the delegate's pool and never confirmed, so logging in
        // with it opens the verify screen.
        AwsStandInServer server = StandIns.start();
        String email = unique("una");
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        AppDelegate.getInstance(StandIns.context()).getPool(StandIns.context()).signUp(email, "Pending-12",
                attributes, null, new SignUpHandler() {
                    @Override
                    public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // A failed sign-up becomes a test failure here.
                        throw new AssertionError(exception);
                    }
                });
        Activity login = form();
        Screen.type(login, email, "Pending-12");
        login.findViewById(R.id.log_in_button).performClick();
        Intent verifyIntent = next(login);
        assertEquals(VerifyEmailActivity.class.getName(), verifyIntent.getComponent().getClassName());
        // Cancelling the verify screen gives the form back; logging in again reopens it.
        Activity cancelled = StandIns.launch(verifyIntent);
        cancelled.findViewById(R.id.cancel_button).performClick();
        returnResult(login, verifyIntent, cancelled);
        assertTrue(login.findViewById(R.id.log_in_button).isShown());
        login.findViewById(R.id.log_in_button).performClick();
        verifyIntent = next(login);

        Activity verify = StandIns.launch(verifyIntent);
        verify.findViewById(R.id.start_button).performClick();
        // An empty code gives the incomplete-code dialog.
        assertEquals(verify.getString(R.string.verificationCodeIncomplete), dialog());
        String code = server.lastCode(email);
        // Flipping the first digit always gives a wrong code of the same length: "482913" becomes
        // "082913", and "012345" becomes "112345".
        Screen.type(verify, R.id.verification_edit_text, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        verify.findViewById(R.id.start_button).performClick();
        // Once the button is clickable the request is over, and the dialog carries the server's
        // error name.
        assertTrue(StandIns.waitUntil(() -> verify.findViewById(R.id.start_button).isClickable()));
        assertTrue(dialog().contains("CodeMismatchException"));

        // Resend reports where the code went, with the address masked.
        verify.findViewById(R.id.resend_button).performClick();
        assertTrue(StandIns.waitUntil(() -> verify.findViewById(R.id.resend_button).isClickable()));
        assertEquals("Confirmation code sent.\nCode sent to u***@e***.com via email.", dialog());
        // The code is read from the server again after the resend, not reused from before it.
        assertTrue(confirm(verify, server.lastCode(email)));

        // Back on the launcher, the confirmed account logs in; it has no system yet.
        returnResult(login, verifyIntent, verify);
        assertTrue(nextClass(login).startsWith("io.particle.android.sdk.devicesetup"));
    }

    @Test
    public void forgotPasswordResetsAndLogsInWithNewPassword() {
        String email = unique("fay");
        // The account starts confirmed with an old password, so the reset replaces a password that
        // works.
        StandIns.start().addConfirmedUser(email, "Old-pass-1", "Fay", "+15555550123");
        Activity login = form();
        Screen.type(login, R.id.email, email);
        login.findViewById(R.id.forgot_password).performClick();
        Intent request = next(login);
        Activity forgot = StandIns.launch(request);
        // Nothing is typed on this screen before sending; lastCode finds the code under the
        // address typed on the login form.
        forgot.findViewById(R.id.send_button).performClick();
        assertTrue(StandIns.waitUntil(() -> forgot.findViewById(R.id.verify_code).isShown()));
        assertTrue(forgot.findViewById(R.id.new_password_text).isShown());

        Screen.type(forgot, R.id.verify_code, StandIns.server.lastCode(email));
        Screen.type(forgot, R.id.new_password_text, "New-pass-2");
        Screen.type(forgot, R.id.repeat_password_text, "New-pass-2");
        forgot.findViewById(R.id.send_button).performClick();
        ProgressBar bar = forgot.findViewById(R.id.send_progress);
        StandIns.waitUntil(() -> bar.getProgress() > 0);
        // Same wait as in confirm: delayed main-thread work runs before the result code is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

        returnResult(login, request, forgot);
        // The login form gets the new password back and logs in with it.
        assertEquals("New-pass-2", text(login, R.id.password));
        assertTrue(nextClass(login).startsWith("io.particle.android.sdk.devicesetup"));
    }

    @Test
    public void forgotPasswordChecksEachStage() {
        String email = unique("gus");
        StandIns.start().addConfirmedUser(email, "Old-pass-1", "Gus", "+15555550124");
        Activity login = form();
        login.findViewById(R.id.forgot_password).performClick();
        Activity forgot = StandIns.launch(next(login));
        Object[][] stageOne = {
                {"", R.string.emailIncomplete},
                {"gus@example", R.string.emailInvalid},
                {"nobody@example.com", R.string.userNotFoundForgotPassword},
        };
        // Each row fails before any code is sent, so the code field stays hidden; the unknown
        // address gets the user-not-found dialog.
        for (Object[] c : stageOne) {
            Screen.type(forgot, R.id.email_text, (String) c[0]);
            forgot.findViewById(R.id.send_forgot_button).performClick();
            StandIns.waitUntil(() -> forgot.findViewById(R.id.send_button).isShown());
            assertEquals(forgot.getString((Integer) c[1]), dialog());
            assertFalse(forgot.findViewById(R.id.verify_code).isShown());
        }

        Screen.type(forgot, R.id.email_text, email);
        forgot.findViewById(R.id.send_forgot_button).performClick();
        assertTrue(StandIns.waitUntil(() -> forgot.findViewById(R.id.verify_code).isShown()));
        // The accepted address brings up a dialog of its own, which is read and dropped so the
        // stage-two rows compare against their own dialogs.
        dialog();
        // The stage-two checks run in the order code, new password, repeat; any six digits pass
        // the local code check.
        Object[][] stageTwo = {
                {"", "", "", R.string.verificationCodeIncomplete},
                {"123456", "", "", R.string.passwordIncomplete},
                {"123456", "New-pass-2", "New-pass-3", R.string.passwordMismatch},
        };
        for (Object[] c : stageTwo) {
            Screen.type(forgot, R.id.verify_code, (String) c[0]);
            Screen.type(forgot, R.id.new_password_text, (String) c[1]);
            Screen.type(forgot, R.id.repeat_password_text, (String) c[2]);
            forgot.findViewById(R.id.send_button).performClick();
            assertEquals(forgot.getString((Integer) c[3]), dialog());
        }
        String code = StandIns.server.lastCode(email);
        // The last row left the new password as New-pass-2, so a matching repeat passes every
        // local check and the flipped code reaches the server.
        Screen.type(forgot, R.id.verify_code, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        Screen.type(forgot, R.id.repeat_password_text, "New-pass-2");
        forgot.findViewById(R.id.send_button).performClick();
        assertTrue(StandIns.waitUntil(() -> forgot.findViewById(R.id.send_button).isShown()));
        assertTrue(dialog().contains("CodeMismatchException"));
        // The mismatch leaves no result intent set on the screen.
        assertNull(shadowOf(forgot).getResultIntent());
    }
}
