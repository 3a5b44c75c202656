/*
 * Confirms a Cognito sign-up by code for the email passed in the launching intent, and reports
 * RESULT_OK or RESULT_CANCELED, with no extras, to the screen that started it. Start sends the
 * typed code through checkConfirmationCode. confirmationHandler then either restores the controls
 * and shows the error, or runs recurse, which fills the progress bar in 100 ms steps and finishes
 * at 100. Resend asks the pool for a new code, and resendConfirmationCodeHandler reports where it
 * went. setButtonsClickable and the bottom bar's visibility block further presses while a request
 * is pending.
 */
package com.dalravio.ori;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

public class VerifyEmailActivity extends AppCompatActivity {
    private static final String TAG = "VerifyEmailActivity";
    private Button mResendCode;
    private Button mCancel;
    private Button mStart;
    private EditText mVerificationCode;
    private LinearLayout bottomBar;
    private ProgressBar loadingView;
    /**
     * Pool username for every request on this screen, set once in onCreate from the email extra.
     */
    private String email;

    @Override
    public void onBackPressed() {
        hideKeyboard(mVerificationCode);
        // Back returns no extras; SignUpActivity adds the email and password itself when it
        // forwards this result.
        setResult(RESULT_CANCELED); // return signup result to parent
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        Intent intent = getIntent();
        email = intent.getStringExtra(getString(R.string.emailIntent));

        loadingView = findViewById(R.id.verify_progress);
        bottomBar = findViewById(R.id.start_back_button_bar);
        mVerificationCode = findViewById(R.id.verification_edit_text);
        mResendCode = findViewById(R.id.resend_button);
        mStart = findViewById(R.id.start_button);
        mCancel = findViewById(R.id.cancel_button);

        // With only one input on this screen, losing focus is enough to hide the keyboard.
        mVerificationCode.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus)
                hideKeyboard(v);
        });

        mCancel.setOnClickListener(view -> {
            hideKeyboard(mVerificationCode);
            setResult(RESULT_CANCELED);
            finish();
        });
        mStart.setOnClickListener(view -> {
            String code = mVerificationCode.getText().toString();
            // We do not allow for empty codes, one is incomplete
            if(code.length() == 0) {
                showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.verificationCodeIncomplete));
            } else {
                // Begin the confirmation attempt
                checkConfirmationCode();
            }
        });

        mResendCode.setOnClickListener(view -> {
            setButtonsClickable(false);
            // Buttons stay unclickable until resendConfirmationCodeHandler answers; the bottom bar
            // is not hidden here, although the handler shows it again.
            AppDelegate.getInstance(getApplicationContext()).getPool(getApplicationContext()).getUser(email).resendConfirmationCodeInBackground(resendConfirmationCodeHandler);
        });

        mVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                // Done triggers Start only while Start is clickable, so a confirmation already
                // sent is not sent twice; returning false lets default handling continue.
                if(mStart.isClickable())
                    mStart.performClick();
            }
            return false;
        });
    }

    private void checkConfirmationCode() {
        setButtonsClickable(false);
        bottomBar.setVisibility(View.GONE);
        CognitoUserPool pool = AppDelegate.getInstance(getApplicationContext()).getPool(getApplicationContext());
        CognitoUser user = pool.getUser(email);
        // The boolean is the SDK's forcedAliasCreation flag, passed as false. On success the
        // controls stay disabled and hidden because the screen then finishes.
        user.confirmSignUpInBackground(mVerificationCode.getText().toString(), false, confirmationHandler);
    }

    // Advance the progress bar step by step, then return to the parent when full
    private void recurse() {
        // Each call adds 1 and, while below 100, schedules itself again after 100 ms on a Handler
        // bound to the calling thread's looper. Starting from 0, the increment in onSuccess plus
        // 99 calls reach 100, after 98 delays of about 9.8 s in total. The test is exact equality
        // with 100.
        loadingView.incrementProgressBy(1);
        if(loadingView.getProgress() == 100) {
            setResult(RESULT_OK); // return signup result to parent
            finish(); // return to parent
        } else {
            Handler handler = new Handler();
            handler.postDelayed(this::recurse, 100);
        }
    }

    /* Confirm a code sent by a verification service */
    GenericHandler confirmationHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            hideKeyboard(mVerificationCode);
            // The first step happens here, before the bar is shown. The buttons stay disabled, so
            // nothing can start another request while the bar fills.
            loadingView.incrementProgressBy(1);
            loadingView.setVisibility(View.VISIBLE);
            recurse();
        }

        @Override
        public void onFailure(Exception exception) {
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            // Resetting progress to 0 makes a later success start the fill from the beginning.
            loadingView.setProgress(0);
            loadingView.setVisibility(View.INVISIBLE);
            showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
        }
    };

    VerificationHandler resendConfirmationCodeHandler = new VerificationHandler() {
        @Override
        public void onSuccess(final CognitoUserCodeDeliveryDetails deliveryDetails) {
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            mVerificationCode.requestFocus();
            // Destination and medium are lowercased into the message; for example, a medium of
            // EMAIL reads "via email".
            String message = "Confirmation code sent.\n" + "Code sent to "
                    + deliveryDetails.getDestination().toLowerCase() + " via " +
                    deliveryDetails.getDeliveryMedium().toLowerCase() + ".";
            showDialogMessage(getString(R.string.successTitle), message);
        }

        @Override
        public void onFailure(final Exception exception) {
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
        }
    };

    /* Helper function for displaying a popup message */
    private void showDialogMessage(final String title, final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(VerifyEmailActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            // Posted to the UI thread; a null title or message is left off.
            if(title != null)
                builder.setTitle(title);
            if(message != null)
                builder.setMessage(message);
            builder.create().show();
        });
    }

    public void hideKeyboard(View v){
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // A NullPointerException here is logged as a warning rather than thrown.
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hideKeyboard: ", e);
        }
    }

    private void setButtonsClickable(boolean clickable) {
        // All three buttons change together, which covers both the confirm and the resend
        // requests.
        mStart.setClickable(clickable);
        mCancel.setClickable(clickable);
        mResendCode.setClickable(clickable);
    }
}
