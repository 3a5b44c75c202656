package com.dalravio.ori;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.MainThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

/**
 * Two-stage password reset: first request a code for the email, then send the code with a new
 * password. On success it returns the lowercased email and the new password with RESULT_OK. On
 * back or cancel it returns the email with RESULT_CANCELED.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    private static final String TAG = "ForgotPasswordActivity";

    private EditText mEmail;
    private EditText mVerify;
    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private Button mCancel;
    private Button mSendTop;
    private Button mSendBottom;
    private ProgressBar loadingView;
    private LinearLayout bottomBar;

    /**
     * Handler for the code request. Reaching getResetCode means a code was sent, so the screen
     * moves to the second stage. The continuation is not used; the code goes out later through
     * confirmPasswordInBackground.
     */
    ForgotPasswordHandler handler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            //not for this call
        }

        @Override
        public void getResetCode(final ForgotPasswordContinuation forgotPasswordContinuation) {
            //start the "success" step
            getForgotPasswordCode();
        }

        @Override
        public void onFailure(Exception exception) {
            // Undo the waiting state set by mSendTop so the user can retry.
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            //Alert user of failure
            if (exception instanceof UserNotFoundException) {
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.userNotFoundForgotPassword));
            } else {
                showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
            }
        }
    };

    /**
     * Handler for confirming the reset with the code and the new password.
     */
    ForgotPasswordHandler confirmationHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            hideKeyboard(mEmail);

            // Starts the countdown in recurse, which returns to the caller after about ten
            // seconds.
            loadingView.setProgress(1);
            recurse();
        }

        @Override
        public void getResetCode(final ForgotPasswordContinuation forgotPasswordContinuation) {
            //hand the new password and the code to the continuation
            forgotPasswordContinuation.setPassword(mNewPassword.getText().toString());
            forgotPasswordContinuation.setVerificationCode(mVerify.getText().toString());
            forgotPasswordContinuation.continueTask();
        }

        @Override
        public void onFailure(Exception exception) {
            //Alert user of failure
            showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onBackPressed() { //return the email back to the calling activity
        //hide the keyboard
        hideKeyboard(mEmail);

        Intent returnIntent = new Intent();
        String text = mEmail.getText().toString();
        returnIntent.putExtra(getString(R.string.emailIntent), text.toLowerCase());
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Intent intent = getIntent();
        mEmail = findViewById(R.id.email_text);
        // Expects the launching intent to carry the email extra; without it toLowerCase is called
        // on null. Lowercased so the field matches the lowercased addresses used for lookups and
        // results.
        mEmail.setText(intent.getStringExtra(getString(R.string.emailIntent)).toLowerCase());
        mVerify = findViewById(R.id.verify_code);
        mNewPassword = findViewById(R.id.new_password_text);
        mRepeatPassword = findViewById(R.id.repeat_password_text);
        mCancel = findViewById(R.id.cancel_button);
        mSendBottom = findViewById(R.id.send_button);
        mSendTop = findViewById(R.id.send_forgot_button);
        loadingView = findViewById(R.id.send_progress);
        bottomBar = findViewById(R.id.log_in_sign_up_button_bar);

        //what to do based on how the user interacts with the graphics on-screen
        mCancel.setOnClickListener(view -> {
            //cancel button: Send user back to log in page
            //hide the keyboard
            hideKeyboard(mEmail);

            Intent returnIntent = new Intent();
            String text = mEmail.getText().toString();
            returnIntent.putExtra(getString(R.string.emailIntent), text.toLowerCase());
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        });
        // Whether mVerify is visible marks the stage. It stays hidden until getForgotPasswordCode
        // shows it.
        mSendBottom.setOnClickListener(view -> {
            //send button (bottom): Send user password to server
            if (mVerify.getVisibility() != View.VISIBLE) {
                // if the user hasn't requested a code yet, hitting "enter" should use this button
                mSendTop.performClick();
            } else {
                String email = mEmail.getText().toString().toLowerCase();
                String code = mVerify.getText().toString();
                String newPassword = mNewPassword.getText().toString();
                String repeatPassword = mRepeatPassword.getText().toString();

                // Checks run in this order, so each press reports only the first problem.
                if (code.length() == 0) {
                    //Alert user that they did not enter a verification code
                    showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.verificationCodeIncomplete));
                } else if (newPassword.length() == 0) {
                    //Alert user that they did not enter a password
                    showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.passwordIncomplete));
                } else if (!repeatPassword.equals(newPassword)) {
                    //Password mismatch
                    showDialogMessage(getString(R.string.errorTitle), getString(R.string.passwordMismatch));
                } else {
                    //no incomplete or mismatched entries, make sure buttons can't be pressed while waiting for response
                    setButtonsClickable(false);
                    bottomBar.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    //Attempt to reset password

                    AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
                    CognitoUserPool thePool = thisAppInstance.getPool(getApplicationContext());
                    // The email is lowercased here just as it was for the code request, so both
                    // calls use the same user.
                    thePool.getUser(email).confirmPasswordInBackground(code, newPassword, confirmationHandler);
                }
            }
        });
        mSendTop.setOnClickListener(view -> {
            //send button (top): Send user email to server
            String email = mEmail.getText().toString().toLowerCase();

            if (email.length() == 0) {
                //Alert user that they did not enter their email
                showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.emailIncomplete));
            } else if (!email.contains("@") || !email.contains(".")) {
                //At minimum, a valid email has 1 @ symbol and a .
                //Otherwise, we're guessing and it's okay if we're not correct (we'll just get an email not found error)
                //Alert the user that they need to enter a valid email address
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.emailInvalid));
            } else {
                //Request a reset code, first make sure the buttons cannot pressed while waiting for a response
                setButtonsClickable(false);
                bottomBar.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);

                AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
                CognitoUserPool thePool = thisAppInstance.getPool(getApplicationContext());
                thePool.getUser(email).forgotPasswordInBackground(handler);
            }
        });
        // The keyboard is hidden only when focus has left all four fields, so moving between
        // fields keeps it open.
        mEmail.setOnFocusChangeListener((view, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(view);
            }
        });
        mVerify.setOnFocusChangeListener((view, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(view);
            }
        });
        mNewPassword.setOnFocusChangeListener((view, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(view);
            }
        });
        mRepeatPassword.setOnFocusChangeListener((view, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(view);
            }
        });
        // Returning false leaves the action unconsumed, so the default IME handling still runs.
        // The isClickable check stops enter from sending a second request while one is pending.
        mEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // pressing "enter" in email box
                if (mVerify.getVisibility() != View.VISIBLE) {
                    // if the user hasn't requested a code yet, hitting "enter" should send the email in case of an accidental omission
                    if (mSendTop.isClickable()) {
                        mSendTop.performClick();
                    }
                }
            }
            return false;
        });
        mRepeatPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // pressing "enter" in repeat password box
                // this is functionally the same as pressing the "Send" button
                // if the user hasn't requested a code yet, hitting "enter" should send the email in case of an accidental omission
                if (mSendBottom.isClickable()) {
                    mSendBottom.performClick();
                }
            }
            return false;
        });

    }

    private boolean noOneHasFocus() {
        return !(mEmail.hasFocus() || mVerify.hasFocus() || mNewPassword.hasFocus() || mRepeatPassword.hasFocus());
    }

    @MainThread
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } catch (NullPointerException exception) {
            //discard the view and do nothing if it's null
            OriLogger.w(TAG, "hidekeyboard: ", exception);
        }
    }

    private void showDialogMessage(final String title, final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ForgotPasswordActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) dlgAlert.setTitle(title);
            if (message != null) dlgAlert.setMessage(message);
            dlgAlert.create().show();
        });
    }

    /**
     * Moves to the second stage after a code was sent. It restores the buttons, reveals the code
     * and password fields, and relabels the top button for resending. Making mVerify visible is
     * what sends later presses of the bottom button and enter keys down the confirmation path.
     */
    @MainThread
    private void getForgotPasswordCode() {
        setButtonsClickable(true);
        bottomBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        findViewById(R.id.new_password_instructions).setVisibility(View.VISIBLE);
        mVerify.setVisibility(View.VISIBLE);
        mNewPassword.setVisibility(View.VISIBLE);
        mRepeatPassword.setVisibility(View.VISIBLE);
        mSendTop.setText(getString(R.string.resendButtonText));
        mVerify.requestFocus();
        showDialogMessage("Success", "We sent a verification code to your email.");
    }

    /**
     * Advances the bar by 1 every 100 ms and finishes when it reads exactly 100. After
     * setProgress(1) the first call reaches 2, so 98 more delayed steps take about 9.8 s. Progress
     * is clamped to the bar's maximum, so this needs a maximum of at least 100; with a lower one
     * it would never equal 100 and the loop would not stop.
     */
    private void recurse() {
        loadingView.incrementProgressBy(1);
        if (loadingView.getProgress() == 100) {
            //user stops waiting now
            Intent returnIntent = new Intent();
            String text = mEmail.getText().toString();
            //set his email
            returnIntent.putExtra(getString(R.string.emailIntent), text.toLowerCase());
            //set his password
            text = mNewPassword.getText().toString();
            returnIntent.putExtra(getString(R.string.passwordIntent), text);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            // A no-argument Handler uses the current thread's looper, so each later step runs on
            // the same thread as the first call.
            Handler handler = new Handler();
            handler.postDelayed(this::recurse, 100);
        }
    }

    /**
     * These flags also gate the enter-key shortcuts, which check isClickable before sending.
     */
    private void setButtonsClickable(boolean clickable) {
        mCancel.setClickable(clickable);
        mSendBottom.setClickable(clickable);
        mSendTop.setClickable(clickable);
    }
}
