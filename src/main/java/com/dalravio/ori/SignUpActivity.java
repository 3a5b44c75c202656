/*
 * Collects name, email, phone and a repeated password, validates them, and registers the account
 * in a Cognito user pool with the lowercased email as username. A terms switch shows or hides the
 * sign-up button. Pressing it first runs verifySignUpInputs, which also rewrites the phone field
 * into +-prefixed form, then signupButtonPressed, which reads the fields again and sends the
 * request. signupCallback either finishes with RESULT_OK or opens VerifyEmailActivity, and
 * onActivityResult passes that screen's result straight back to the parent. Every exit (back,
 * cancel, success, verification result) returns the current lowercased email and password as
 * extras, so the parent can refill its own fields.
 */
package com.dalravio.ori;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";
    private ProgressBar loadingView;
    private LinearLayout bottomBar;
    private Button mSignUpButton;
    private Button mCancelButton;
    private EditText mEmail;
    private EditText mName;
    private EditText mPassword;
    private EditText mRepeatPassword;
    private EditText mPhone;

    // Request code for the email verification screen
    private static final int VERIFY_REQUEST = 10;

    @Override
    public void onBackPressed() {
        // Only the first focused field in this order has its keyboard hidden, which is enough
        // because one view holds focus at a time.
        if(mEmail.hasFocus())
            hideKeyboard(mEmail);
        else if(mName.hasFocus())
            hideKeyboard(mName);
        else if(mPhone.hasFocus())
            hideKeyboard(mPhone);
        else if(mPassword.hasFocus())
            hideKeyboard(mPassword);
        else if(mRepeatPassword.hasFocus())
            hideKeyboard(mRepeatPassword);
        // Cancelling still hands back the lowercased email and password, so the parent keeps what
        // was typed.
        Intent i = new Intent();
        i.putExtra(getString(R.string.emailIntent), mEmail.getText().toString().toLowerCase());
        i.putExtra(getString(R.string.passwordIntent), mPassword.getText().toString());
        setResult(RESULT_CANCELED, i);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any child result ends this screen. The verification
        // screen's RESULT_OK or RESULT_CANCELED becomes this screen's result, with email and
        // password taken from this screen's fields because that child returns no extras.
        Intent i = new Intent();
        i.putExtra(getString(R.string.emailIntent), mEmail.getText().toString().toLowerCase());
        i.putExtra(getString(R.string.passwordIntent), mPassword.getText().toString());
        setResult(resultCode, i); // return signup result to parent
        finish(); // return to parent
    }


    /*
     * Callback for the sign up request. On success, either returns to the parent
     * (user already confirmed) or starts the verification screen.
     */
    SignUpHandler signupCallback = new SignUpHandler() {
        @Override
        public void onSuccess(final CognitoUser user, boolean signUpConfirmationState,
                              final CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            // Restores the buttons, bar and spinner that the click listener and
            // signupButtonPressed disabled or hid, before either branch finishes or opens the next
            // screen.
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            // Check if the User is Confirmed or Not
            if (signUpConfirmationState) {
                // User has already been confirmed
                Intent i = new Intent();
                    i.putExtra(getString(R.string.emailIntent), mEmail.getText().toString().toLowerCase());
                    i.putExtra(getString(R.string.passwordIntent), mPassword.getText().toString());
                    setResult(RESULT_OK, i); // return signup result to parent
                finish(); // return to parent
            } else {
                // User is not confirmed
                confirmSignUp();
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Failure restores the same controls so the user can correct the input and retry. An
            // existing username (here the email) gets a fixed message, and any other exception
            // shows its own message.
            setButtonsClickable(true);
            bottomBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            if(exception instanceof UsernameExistsException) {
                // The user already exists
                showDialogMessage("Error", "That email is already in use.");
            } else {
                showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Hide the nested scroll view from the layout
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        nestedScrollView.setVisibility(View.GONE);

        // Terms of Service Handling
        TextView termsLink = findViewById(R.id.replacement);
        // The link text is the terms URI itself, and tapping it opens the URI with an ACTION_VIEW
        // intent, leaving the choice of viewer to the system.
        termsLink.setText(R.string.terms_uri);
        termsLink.setVisibility(View.VISIBLE);
        termsLink.setOnClickListener(v -> {
            String url = getString(R.string.terms_uri);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        mName = findViewById(R.id.name_edit_text);
        mEmail = findViewById(R.id.email_edit_text);
        mPhone = findViewById(R.id.phone_edit_text);
        mPassword = findViewById(R.id.password_edit_text);
        mRepeatPassword = findViewById(R.id.repeat_password_edit_text);
        loadingView = findViewById(R.id.sign_up_progress);
        bottomBar = findViewById(R.id.log_in_sign_up_button_bar);
        mSignUpButton = findViewById(R.id.sign_up_button);
        mCancelButton = findViewById(R.id.cancel_button);
        Switch termsSwitch = findViewById(R.id.terms_switch);

        Intent intent = getIntent();
            // Prefills email and password from the launching intent. The email extra is expected
            // to be present, since toLowerCase is called on it directly.
            mEmail.setText(intent.getStringExtra(getString(R.string.emailIntent)).toLowerCase());
            mPassword.setText(intent.getStringExtra(getString(R.string.passwordIntent)));

        termsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The sign-up button is visible only while the terms switch is on; INVISIBLE keeps its
            // layout space so the bar does not shift.
            if(!isChecked)
                mSignUpButton.setVisibility(View.INVISIBLE);
            else
                mSignUpButton.setVisibility(View.VISIBLE);
        });

        // Hides the keyboard and sets the result extras the same way as onBackPressed, but ends
        // with finish directly.
        mCancelButton.setOnClickListener(view -> {
            if(mEmail.hasFocus())
                hideKeyboard(mEmail);
            else if(mName.hasFocus())
                hideKeyboard(mName);
            else if(mPhone.hasFocus())
                hideKeyboard(mPhone);
            else if(mPassword.hasFocus())
                hideKeyboard(mPassword);
            else if(mRepeatPassword.hasFocus())
                hideKeyboard(mRepeatPassword);
            Intent i = new Intent();
            i.putExtra(getString(R.string.emailIntent), mEmail.getText().toString().toLowerCase());
            i.putExtra(getString(R.string.passwordIntent), mPassword.getText().toString());
            setResult(RESULT_CANCELED, i); // return signup result to parent
            finish();
        });

        mSignUpButton.setOnClickListener(view -> {
            // Buttons are disabled only once validation passes, so a rejected form leaves them
            // usable; signupCallback re-enables them when the request ends.
            if(verifySignUpInputs()) {
                setButtonsClickable(false);
                /// Handle a signup button press.
                signupButtonPressed();
            }
        });

        // Each field's listener hides the keyboard only once focus has left all five fields, so
        // moving from one field to another keeps it open.
        mName.setOnFocusChangeListener((v, hasFocus) -> {
            if(noOneHasFocus())
                hideKeyboard(v);
        });

        mEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if(noOneHasFocus())
                hideKeyboard(v);
        });

        mPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if(noOneHasFocus())
                hideKeyboard(v);
        });

        mPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if(noOneHasFocus())
                hideKeyboard(v);
        });

        mRepeatPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if(noOneHasFocus())
                hideKeyboard(v);
        });

        // Done on the last field hides the keyboard, and returning false leaves the action
        // unconsumed so default handling still runs.
        mRepeatPassword.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                hideKeyboard(v);
            }
            return false;
        });
    }

    /**
     * True when none of the five input fields holds focus.
     */
    private boolean noOneHasFocus() {
        return !mEmail.hasFocus() && !mName.hasFocus() && !mPhone.hasFocus()
                && !mPassword.hasFocus() && !mRepeatPassword.hasFocus();
    }

    /**
     * Validate the input fields, showing a dialog for the first problem found.
     * On success the phone number is normalized to international format.
     */
    private boolean verifySignUpInputs() {
        /// Get text from the user attribute fields
        String name = mName.getText().toString();
        String email = mEmail.getText().toString().toLowerCase();
        String phone = mPhone.getText().toString();
        String password = mPassword.getText().toString();
        String passwordRepeat = mRepeatPassword.getText().toString();

        if (name.length() == 0) {
            // all fields are required
            showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.nameIncomplete));
        } else if(email.length() == 0) {
            // all fields are required
            showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.emailIncomplete));
        } else if(email.contains("@") && email.contains(".")) {
            // email is in the correct format
            if(phone.length() == 0) {
                // all fields are required
                showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.phoneIncomplete));
            } else if(phone.length() < 10) {
                // phone length is invalid
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.phoneInvalid));
            } else if (password.length() == 0) {
                // all fields are required
                showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.passwordIncomplete));
            } else {
                // Only this branch returns true. The repeat password is not checked for emptiness
                // on its own, because matching the non-empty password covers that.
                if(password.equals(passwordRepeat)) {
                    // normalize the phone number with a country code prefix
                    if(phone.length() == 10 && phone.charAt(0) != '+')
                        phone = "+1" + phone;
                    else if(phone.charAt(0) != '+')
                        phone = "+" + phone;
                    // Writing the number back matters because signupButtonPressed reads the field
                    // again. A 10-digit 5551234567 becomes +15551234567, 445551234567 becomes
                    // +445551234567, and a value already starting with + is kept. The earlier
                    // length check ensures charAt(0) exists.
                    mPhone.setText(phone);
                    return true;
                } else {
                    // passwords do not match
                    showDialogMessage(getString(R.string.errorTitle), getString(R.string.passwordMismatch));
                }
            }
        } else {
            // invalid email
            showDialogMessage(getString(R.string.errorTitle), getString(R.string.emailInvalid));
        }
        return false;
    }

    public void hideKeyboard(View v){
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // A NullPointerException from the lookup or the call is logged as a warning rather than
        // thrown.
        try {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hideKeyboard: ", e);
        }
    }

    /*
     * Handle a signup button press. Get the text in the input fields and use
     * that to try and sign up for an account.
     */
    private void signupButtonPressed() {
        // The button bar stays hidden and the spinner shown until signupCallback reverses both.
        bottomBar.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        /// Get text from the user attribute fields
        String name = mName.getText().toString();
        String email = mEmail.getText().toString().toLowerCase();
        // Read after verifySignUpInputs rewrote the field, so the value already carries the +
        // prefix.
        String phone = mPhone.getText().toString();
        String password = mPassword.getText().toString();

        // Initialize Pool and attributes
        final CognitoUserPool pool = AppDelegate.getInstance(getApplicationContext()).getPool(getApplicationContext());
        CognitoUserAttributes userAttributes = new CognitoUserAttributes();

        // Add the user attributes
        userAttributes.addAttribute(getString(R.string.AWSName), name);
        userAttributes.addAttribute(getString(R.string.AWSPhoneNumber), phone);
        userAttributes.addAttribute(getString(R.string.AWSEmail), email);

        // The lowercased email serves as both the pool username and the email attribute; the
        // outcome arrives in signupCallback.
        pool.signUpInBackground(email, password, userAttributes, null, signupCallback);
    }

    /* Helper function for displaying a popup message */
    private void showDialogMessage(final String title, final String message) {
        // Dialog building is posted to the UI thread, so callers on any thread can use this; a
        // null title or message is simply left off.
        runOnUiThread(() -> {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(SignUpActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if(title != null)
                builder.setTitle(title);
            if(message != null)
                builder.setMessage(message);
            builder.create().show();
        });
    }

    /* Handle the user completion when forced to enter verification code */
    private void confirmSignUp() {
        // Ask for user confirmation
        Intent intent = new Intent(this, VerifyEmailActivity.class);
            String email = mEmail.getText().toString().toLowerCase();
            String password = mPassword.getText().toString();
            intent.putExtra(getString(R.string.emailIntent), email);
            intent.putExtra(getString(R.string.passwordIntent), password);
        // VerifyEmailActivity reads only the email extra, and its result returns through
        // onActivityResult, which forwards it to this screen's parent.
        startActivityForResult(intent, VERIFY_REQUEST);
    }

    private void setButtonsClickable(boolean clickable) {
        // Only clickability changes here; the sign-up button's visibility is still governed by the
        // terms switch.
        mCancelButton.setClickable(clickable);
        mSignUpButton.setClickable(clickable);
    }
}
