/*
 * Drives sign-in and the choice of a connected device before the main screen opens. A Cognito
 * session is fetched first, from the cached current user or from the typed email. On success, a
 * Lambda call exchanges the session's ID token for a Particle access token, and the user's
 * Particle devices are then listed. One device is picked, preferring IDs kept in the synced
 * Cognito dataset, and may be asked for its type, which is stored back into the dataset before
 * MainActivity starts. Sign-up, password reset and email verification return through
 * onActivityResult, which fills the form and may start a new attempt.
 */
package com.dalravio.ori;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.ParticleDeviceSetupLibrary;
import io.particle.android.sdk.utils.Async;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Owns the whole login flow: the Cognito user pool, the Lambda token exchange, the Particle device
 * list and the synced dataset. It also owns the loading state of the form, which only reloadView
 * and reloadViewDelayed undo.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request codes for startActivityForResult. onActivityResult branches on these codes to decide
     * whether to refill the form, start a new attempt or show the form again.
     */
    private static final int SIGN_UP_REQUEST = 1;
    private static final int FORGOT_PASSWORD_REQUEST = 2;
    private static final int VERIFY_EMAIL_REQUEST = 3;
    private static final int MAIN_REQUEST = 4;
    /**
     * Negative sentinel returned by the device call in getSystemType when the call throws. Because
     * onSuccess only stores results of 0 or more, this value always leads to moveOn.
     */
    private static final int PHOTON_ERROR = -1000;
    private AppDelegate delegate;
    private EditText mEmail;
    private EditText mPassword;
    private LinearLayout bottomBar;
    private ProgressBar loadingView;
    /**
     * Last username and password taken from the form or handed to the pool. The
     * resend-confirmation path and confirmSignUp read username later, so it must be set before
     * authentication can fail with UserNotConfirmedException.
     */
    private String username;
    private String password;
    private Button mLogInButton;
    private Button mSignUpButton;
    private Button mForgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        UIInit();

        // Initialize the device setup library with the application context.
        ParticleDeviceSetupLibrary.init(this.getApplicationContext());

        // Starts a login attempt straight away, so a user with a cached session gets past this
        // screen without typing anything.
        startAttempt();
    }

    /**
     * Restores the idle form: hides the spinner, shows every input and button, and makes the
     * buttons clickable again. It posts to the UI thread because it is called from Cognito, Lambda
     * and AsyncTask callbacks that may run on background threads.
     */
    private void reloadView() {
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            mEmail.setVisibility(View.VISIBLE);
            mPassword.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            mSignUpButton.setVisibility(View.VISIBLE);
            mForgotPassword.setVisibility(View.VISIBLE);
            mLogInButton.setVisibility(View.VISIBLE);
            setButtonsClickable(true);
        });
    }

    /**
     * Begins authentication by choosing a CognitoUser and asking for its session in the
     * background. The result arrives in authenticationHandler, which either continues to the token
     * exchange or asks getUserAuthentication for credentials. When there is no user, the form is
     * simply shown.
     */
    private void startAttempt() {
        delegate = AppDelegate.getInstance(getApplicationContext());
        delegate.getDataset(getApplicationContext());
        CognitoUserPool pool = delegate.getPool(getApplicationContext());
        CognitoUser user;
        // The email field is treated as the sign of an attempt the user started: reloadView makes
        // it visible, and while it is not visible the code uses only the cached current user. A
        // blank visible field also falls back to the current user, which may be null.
        if (mEmail.getVisibility() == View.VISIBLE) {
            String username = mEmail.getText().toString().toLowerCase();
            if (!username.isEmpty()) {
                user = pool.getUser(username);
            } else {
                user = pool.getCurrentUser();
            }
        } else {
            user = pool.getCurrentUser();
        }

        // A null user means there is nothing to resume, so no network call is made and the form is
        // shown for manual entry.
        if (user != null) {
            user.getSessionInBackground(authenticationHandler);
        } else {
            reloadView();
        }
    }

    /**
     * Receives the outcome of getSessionInBackground. onSuccess hands the session to
     * getParticleTokens, and getAuthenticationDetails is answered with the typed credentials. MFA
     * and custom challenges are never continued, so a pool that demands them leaves this attempt
     * waiting.
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
            // Check lambda to determine Particle tokens
            getParticleTokens(userSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // Unused.
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Unused.
        }

        // Failures with the form visible get a dialog chosen by exception type: unknown user,
        // wrong credentials, or the raw message. During a silent attempt, failures other than the
        // unconfirmed case show no dialog, and only the form is restored.
        @Override
        public void onFailure(Exception exception) {
            if (mEmail.getVisibility() == View.VISIBLE) {
                if (exception instanceof UserNotFoundException) {
                    showDialogMessage(getString(R.string.errorTitle), getString(R.string.userNotFound));
                } else if (exception instanceof UserNotConfirmedException) {
                    // Resending the confirmation code leads through the verification handler to
                    // VerifyEmailActivity, so the form stays in its loading state. The username
                    // member holds the user whose credentials were last requested.
                    delegate.getPool(getApplicationContext()).getUser(username).resendConfirmationCodeInBackground(handler);
                    return;
                } else if (exception instanceof NotAuthorizedException) {
                    showDialogMessage(getString(R.string.errorTitle), getString(R.string.wrongCredentials));
                } else {
                    showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
                }
            } else if (exception instanceof UserNotConfirmedException) {
                // Silent path to the same resend as above, without a dialog. The return skips
                // reloadView, so the spinner stays until verification reports back.
                delegate.getPool(getApplicationContext()).getUser(username).resendConfirmationCodeInBackground(handler);
                return;
            }
            // Reached for every failure that does not resend a code, so the form is always usable
            // again afterwards.
            reloadView();
        }
    };

    /**
     * Receives the result of resending the confirmation code. On delivery the user goes on to
     * verify the email. That outcome returns as VERIFY_EMAIL_REQUEST and, if OK, starts a fresh
     * attempt; otherwise the form shows again.
     */
    private VerificationHandler handler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails deliveryDetails) {
            confirmSignUp();
        }

        @Override
        public void onFailure(Exception exception) {
            showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
            reloadView();
        }
    };

    /**
     * Looks up the views once and wires their listeners. It must run before startAttempt, because
     * startAttempt reads mEmail's visibility and text.
     */
    private void UIInit() {
        loadingView = findViewById(R.id.login_progress);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        bottomBar = findViewById(R.id.log_in_sign_up_button_bar);
        mSignUpButton = findViewById(R.id.sign_up_button);
        mForgotPassword = findViewById(R.id.forgot_password);
        mLogInButton = findViewById(R.id.log_in_button);
        setButtonsClickable(true);
        buttonClickInit();
        keyboardInit();
    }

    /**
     * Focus listeners hide the soft keyboard once neither field has focus. Both fields are
     * checked, because moving focus from email to password fires a loss of focus on email too, and
     * the keyboard should stay open then.
     */
    private void keyboardInit() {
        mEmail.setOnFocusChangeListener((v, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(v);
            }
        });
        mPassword.setOnFocusChangeListener((v, b) -> {
            if (noOneHasFocus()) {
                hideKeyboard(v);
            }
        });
        // Pressing Done on the password field acts like tapping Log In, but only while the buttons
        // are clickable, so it cannot start a second attempt during loading. Returning false lets
        // the IME run its default handling as well.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mLogInButton.isClickable()) {
                    mLogInButton.performClick();
                }
            }
            return false;
        });
    }

    private boolean noOneHasFocus() {
        return (!mEmail.hasFocus() && !mPassword.hasFocus());
    }

    /**
     * Hides the keyboard through whichever field holds focus. hideKeyboard needs that view's
     * window token.
     */
    private void hideKeyboardFromFocusedView() {
        if (mEmail.hasFocus()) {
            hideKeyboard(mEmail);
        } else if (mPassword.hasFocus()) {
            hideKeyboard(mPassword);
        }
    }

    /**
     * Wires the three buttons. Each one copies the form into the members first, so later steps
     * such as confirmSignUp and the resend path see the same values.
     */
    private void buttonClickInit() {
        mLogInButton.setOnClickListener(v -> {
            username = mEmail.getText().toString().toLowerCase();
            password = mPassword.getText().toString();
            if (checkParameters(username, password)) {
                // Switches to the loading state before the attempt starts. startAttempt then sees
                // the visible email field and uses the typed username instead of the cached user.
                bottomBar.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                setButtonsClickable(false);
                hideKeyboardFromFocusedView();
                startAttempt();
            }
        });

        // Passes whatever is typed, even if it is empty, to SignUpActivity. It returns with
        // SIGN_UP_REQUEST, and its extras may refill the form.
        mSignUpButton.setOnClickListener(v -> {
            username = mEmail.getText().toString().toLowerCase();
            password = mPassword.getText().toString();

            Intent signUp = new Intent(LoginActivity.this, SignUpActivity.class);
            signUp.putExtra(getString(R.string.emailIntent), username);
            signUp.putExtra(getString(R.string.passwordIntent), password);
            startActivityForResult(signUp, SIGN_UP_REQUEST);
        });

        // Only the email goes to ForgotPasswordActivity. A new password may come back in the
        // result extras.
        mForgotPassword.setOnClickListener(v -> {
            username = mEmail.getText().toString().toLowerCase();
            Intent forgotPassword = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            forgotPassword.putExtra(getString(R.string.emailIntent), username);
            startActivityForResult(forgotPassword, FORGOT_PASSWORD_REQUEST);
        });
    }

    /**
     * Handles results from the child screens. Sign-up and password reset copy any non-empty
     * returned email and password into the fields, and on RESULT_OK they start an attempt with
     * them. Verification starts an attempt on OK and otherwise shows the form. Returning from
     * MainActivity with OK restarts only a silent attempt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refilling the fields must happen before startAttempt, because the attempt and
        // getUserAuthentication read the credentials from the fields, not from the extras.
        if (requestCode == SIGN_UP_REQUEST) {
            String username = data.getStringExtra(getString(R.string.emailIntent));
            String password = data.getStringExtra(getString(R.string.passwordIntent));
            if (username != null && !username.isEmpty()) {
                mEmail.setText(username.toLowerCase());
            }
            if (password != null && !password.isEmpty()) {
                mPassword.setText(password);
            }
            if (resultCode == RESULT_OK) {
                bottomBar.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                setButtonsClickable(false);
                startAttempt();
            }
        } else if (requestCode == FORGOT_PASSWORD_REQUEST) {
            String username = data.getStringExtra(getString(R.string.emailIntent));
            String password = data.getStringExtra(getString(R.string.passwordIntent));
            if (username != null && !username.isEmpty()) {
                mEmail.setText(username.toLowerCase());
            }
            if (password != null && !password.isEmpty()) {
                mPassword.setText(password);
            }
            if (resultCode == RESULT_OK) {
                bottomBar.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                setButtonsClickable(false);
                startAttempt();
            }
        } else if (requestCode == VERIFY_EMAIL_REQUEST) {
            // A confirmed email can log in at once with the credentials still in the fields.
            if (resultCode == RESULT_OK) {
                bottomBar.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                setButtonsClickable(false);
                startAttempt();
            } else {
                reloadView();
            }
        } else if (requestCode == MAIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                // If the email field is not visible, the form never appeared, so the user got in
                // through a cached session. Another silent attempt is made, picking the device
                // again. A visible form is left as it is.
                if (mEmail.getVisibility() != View.VISIBLE) {
                    bottomBar.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    setButtonsClickable(false);
                    startAttempt();
                }
            }
        }
    }

    /**
     * Checks in order: empty email, email without both "@" and ".", then empty password. Only the
     * first problem is shown. For example, "ann@host" fails the format check before the password
     * is looked at, and "a.b@c" passes it.
     */
    private boolean checkParameters(String username, String password) {
        if (username.length() == 0) {
            showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.emailIncomplete));
            return false;
        } else if (!username.contains("@") || !username.contains(".")) {
            showDialogMessage(getString(R.string.errorTitle), getString(R.string.emailInvalid));
            return false;
        } else if (password.length() == 0) {
            showDialogMessage(getString(R.string.incompleteTitle), getString(R.string.passwordIncomplete));
            return false;
        }

        return true;
    }

    /**
     * Builds and shows an alert on the UI thread, so it may be called from background callbacks
     * such as AsyncTask.doInBackground. A null title or body is left unset, not shown as text.
     */
    private void showDialogMessage(String title, String body) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            if (body != null) {
                builder.setMessage(body);
            }

            builder.create().show();
        });
    }

    /**
     * Closes the soft keyboard for the view's window. A NullPointerException is logged as a
     * warning, not allowed to crash the screen.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hidekeyboard: ", e);
        }
    }

    /**
     * Exchanges the Cognito session for a Particle access token through a Lambda function. The
     * delegate supplies the ID token and an invoker factory, the call runs on an AsyncTask, and on
     * success the token is installed in the Particle cloud and findSystems continues the flow. Any
     * failure shows a message and restores the form.
     */
    private void getParticleTokens(CognitoUserSession userSession) {
        delegate.callLambdaFunction(userSession, getApplicationContext(), new LambdaCaller() {
            @Override
            public void callLambda(String idToken, LambdaInvokerFactory factory) {
                // LambdaInvokerFactory builds a proxy for the interface, and calling
                // getParticleAccessToken on it performs a blocking Lambda invocation. That is why
                // the call is made in doInBackground.
                final ParticleAccessTokenInterface access = factory.build(ParticleAccessTokenInterface.class);
                final ParticleAccessTokenRequest request = new ParticleAccessTokenRequest(idToken);

                new AsyncTask<ParticleAccessTokenRequest, Void, ParticleAccessTokenResponse>() {
                    @Override
                    protected ParticleAccessTokenResponse doInBackground(ParticleAccessTokenRequest... params) {
                        // Errors are reported here, in the background, and null is returned.
                        // onPostExecute takes a null result to mean the error was already shown,
                        // so it shows nothing a second time.
                        try {
                            return access.getParticleAccessToken(params[0]);
                        } catch (LambdaFunctionException lfe) {
                            showDialogMessage(getString(R.string.errorTitle), lfe.getMessage());
                            reloadView();
                        } catch (Exception e) {
                            String message = e.getMessage();
                            if (message == null) {
                                // A thrown exception with no message falls back to a fixed text
                                // that carries an error code.
                                showDialogMessage(getString(R.string.errorTitle), "Please try again or contact Ori support and mention error code L1.");
                            } else {
                                showDialogMessage(getString(R.string.errorTitle), message);
                            }
                            reloadView();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(final ParticleAccessTokenResponse result) {
                        // A null result means doInBackground already handled the error. A non-null
                        // result with a missing or empty token is a distinct failure and gets its
                        // own dialog here.
                        if (result == null || result.getAccess_token() == null || result.getAccess_token().isEmpty()) {
                            if (result != null) {
                                showDialogMessage(getString(R.string.unknownErrorTitle), "Please try again or contact Ori support and mention error code L5.");
                                reloadView();
                            }
                        } else {
                            Calendar cal = Calendar.getInstance();
                            // The expiry value is divided by 60 and added to the current time as
                            // minutes, so it is treated as seconds. For example, 3600 becomes 60
                            // minutes from now. Integer division drops any remainder below a
                            // minute.
                            cal.add(Calendar.MINUTE, (int) (Long.valueOf(result.getExpiry_date()) / 60));
                            ParticleCloudSDK.getCloud().setAccessToken(result.getAccess_token(), cal.getTime());
                            // Listing devices needs the token just set, so findSystems must come
                            // after setAccessToken.
                            findSystems();
                        }
                    }
                }.execute(request);
            }

            @Override
            public void failure(Exception exception) {
                showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
                reloadView();
            }
        });
    }

    /**
     * Called when the pool needs credentials. A null userId falls back to the typed email,
     * lower-cased like every other username here. The password always comes from the field. Both
     * are also stored in the members.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username == null) {
            username = mEmail.getText().toString().toLowerCase();
        }

        this.username = username;
        password = mPassword.getText().toString();
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, password, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }

    /**
     * Opens VerifyEmailActivity with the stored username and the current password field. Its
     * result comes back as VERIFY_EMAIL_REQUEST.
     */
    private void confirmSignUp() {
        Intent verify = new Intent(LoginActivity.this, VerifyEmailActivity.class);
        verify.putExtra(getString(R.string.emailIntent), this.username);
        verify.putExtra(getString(R.string.passwordIntent), this.mPassword.getText());
        startActivityForResult(verify, VERIFY_EMAIL_REQUEST);
    }

    /**
     * After five seconds, restores the form and clears the password. It runs once another screen
     * has been launched, so this screen is ready again when the user comes back. The Handler is
     * created inside runOnUiThread so the delayed task runs on the main thread.
     */
    private void reloadViewDelayed() {
        runOnUiThread(() -> {
            new Handler().postDelayed(() -> {
                reloadView();
                mPassword.setText("");
            }, 5000);
        });
    }

    /**
     * Makes device the active one in the delegate, then opens MainActivity if the dataset already
     * holds a type for it under "<deviceId>.type". Otherwise getSystemType asks the device first.
     * When "lastDeviceKey" has unsynced local changes, the dataset is synchronized first. Every
     * terminal sync outcome then makes the same type check, so a sync failure does not block
     * login.
     */
    private void proceed(final ParticleDevice device) {
        final Dataset dataset = delegate.getDataset(getApplicationContext());
        delegate.setPhoton(device);
        if (dataset.isChanged("lastDeviceKey")) {
            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                    // The type is read after the sync, so a value written from another install is
                    // seen. An empty string counts as missing.
                    String type = dataset.get(device.getID().concat(".type"));
                    if (type == null || type.isEmpty()) {
                        getSystemType(device);
                    } else {
                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivityForResult(mainIntent, MAIN_REQUEST);
                        reloadViewDelayed();
                    }
                }

                // Every conflict is settled in favour of the remote record. Returning true lets
                // the synchronization go on.
                @Override
                public boolean onConflict(Dataset dataset,
                                       List<SyncConflict> conflicts) {
                    List<Record> resolved = new ArrayList<>();
                    for (SyncConflict conflict : conflicts) {
                        resolved.add(conflict.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolved);
                    OriLogger.w(TAG, "Dataset Conflict");
                    return true;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    OriLogger.w(TAG, "Dataset Deleted");
                    String type = dataset.get(device.getID().concat(".type"));
                    if (type == null || type.isEmpty()) {
                        getSystemType(device);
                    } else {
                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivityForResult(mainIntent, MAIN_REQUEST);
                        reloadViewDelayed();
                    }

                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    OriLogger.w(TAG, "Dataset Merged");
                    return true;
                }

                // A failed sync falls back to the local dataset, so an offline user can still
                // reach MainActivity.
                @Override
                public void onFailure(DataStorageException dse) {
                    OriLogger.e(TAG, "proceed", dse);
                    String type = dataset.get(device.getID().concat(".type"));
                    if (type == null || type.isEmpty()) {
                        getSystemType(device);
                    } else {
                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivityForResult(mainIntent, MAIN_REQUEST);
                        reloadViewDelayed();
                    }
                }
            });
        } else {
            // No pending change to "lastDeviceKey", so the local dataset is read without a network
            // sync.
            String type = dataset.get(device.getID().concat(".type"));
            if (type == null || type.isEmpty()) {
                getSystemType(device);
            } else {
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                startActivityForResult(mainIntent, MAIN_REQUEST);
                reloadViewDelayed();
            }
        }
    }

    /**
     * Calls the device's "remote" function to learn its type. A result of 0 or more is stored
     * under "<deviceId>.type" and synced, then MainActivity opens. A negative result, a cloud
     * failure or an exception thrown while scheduling the call goes through moveOn instead, which
     * syncs and opens MainActivity without storing a type.
     */
    private void getSystemType(final ParticleDevice device) {
        try {
            Async.executeAsync(device, new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    try {
                        // The integer the device function returns becomes the stored type.
                        return particleDevice.callFunction("remote", Collections.singletonList("1/0/1"));
                    } catch (ParticleDevice.FunctionDoesNotExistException fdnee) {
                        OriLogger.e(TAG, "getSystemType: ", fdnee);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "getSystemType: ", e);
                    }

                    // Every exception inside callApi is turned into this sentinel, so a missing
                    // function or a network error reaches onSuccess as a negative number, not
                    // onFailure.
                    return LoginActivity.PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer result) {
                    // The sentinel and any other negative value skip storage. The device will be
                    // asked again on the next login, because its type key stays empty.
                    if (result >= 0) {
                        final Dataset dataset = delegate.getDataset(getApplicationContext());
                        // The value is stored as a decimal string, and proceed checks it only for
                        // being null or empty.
                        dataset.put(device.getID().concat(".type"), result.toString());
                        dataset.synchronize(new Dataset.SyncCallback() {
                            @Override
                            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivityForResult(mainIntent, MAIN_REQUEST);
                                reloadViewDelayed();
                            }

                            @Override
                            public boolean onConflict(Dataset dataset,
                                                   List<SyncConflict> conflicts) {
                                List<Record> resolved = new ArrayList<>();
                                for (SyncConflict conflict : conflicts) {
                                    resolved.add(conflict.resolveWithRemoteRecord());
                                }
                                dataset.resolve(resolved);
                                OriLogger.w(TAG, "Dataset Conflict");
                                return true;
                            }

                            @Override
                            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                                OriLogger.w(TAG, "Dataset Deleted");
                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivityForResult(mainIntent, MAIN_REQUEST);
                                reloadViewDelayed();
                                return false;
                            }

                            @Override
                            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                                OriLogger.w(TAG, "Dataset Merged");
                                return true;
                            }

                            @Override
                            public void onFailure(DataStorageException dse) {
                                OriLogger.e(TAG, "getSystemType", dse);
                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivityForResult(mainIntent, MAIN_REQUEST);
                                reloadViewDelayed();
                            }
                        });
                    } else {
                        moveOn();
                    }
                }

                @Override
                public void onFailure(ParticleCloudException exception) {
                    OriLogger.e(TAG, "getSystemType: ", exception);
                    moveOn();
                }
            });
        } catch (ParticleCloudException pce) {
            // Thrown while the call is being scheduled, before any callback. moveOn is called here
            // so this path still reaches MainActivity.
            OriLogger.e(TAG, "getSystemType: ", pce);
            moveOn();
        }
    }

    /**
     * Syncs the dataset, so earlier local changes such as a removed device key are pushed, then
     * opens MainActivity. It does this after a sync that succeeds, reports a deleted dataset or
     * fails, so the user is never stuck on the spinner.
     */
    private void moveOn() {
        delegate.getDataset(getApplicationContext()).synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                startActivityForResult(mainIntent, MAIN_REQUEST);
                reloadViewDelayed();
            }

            @Override
            public boolean onConflict(Dataset dataset,
                                   List<SyncConflict> conflicts) {
                List<Record> resolved = new ArrayList<>();
                for (SyncConflict conflict : conflicts) {
                    resolved.add(conflict.resolveWithRemoteRecord());
                }
                dataset.resolve(resolved);
                OriLogger.w(TAG, "Dataset Conflict");
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                OriLogger.w(TAG, "Dataset Deleted");
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                startActivityForResult(mainIntent, MAIN_REQUEST);
                reloadViewDelayed();
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                OriLogger.w(TAG, "Dataset Merged");
                return true;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                OriLogger.e(TAG, "moveOn: ", dse);
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                startActivityForResult(mainIntent, MAIN_REQUEST);
                reloadViewDelayed();
            }
        });
    }

    /**
     * Lists the account's Particle devices and picks one. A single device is used directly. With
     * none, a form the user submitted starts device setup, while a silent attempt shows the form
     * and logs out. With several, the synced dataset decides: first the ID under newDeviceKey,
     * then the one under lastDeviceKey, otherwise the first in the list.
     */
    private void findSystems() {
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, List<ParticleDevice>>() {
            @Override
            public List<ParticleDevice> callApi(ParticleCloud particleCloud) throws ParticleCloudException {
                return particleCloud.getDevices();
            }

            @Override
            public void onSuccess(final List<ParticleDevice> devices) {
                if (devices.size() == 1) {
                    proceed(devices.get(0));
                } else if (devices.size() == 0) {
                    // Only a user who typed credentials is sent into device setup. A silent
                    // attempt with no devices ends the session, so the next attempt needs a manual
                    // login.
                    if (mEmail.getVisibility() == View.VISIBLE) {
                        // Clears any earlier setup result, so newDeviceKey will only ever hold the
                        // device configured by the setup below.
                        delegate.getDataset(getApplicationContext()).remove(getString(R.string.newDeviceKey));
                        reloadViewDelayed();
                        // The setup result callback saves the configured device ID under
                        // newDeviceKey. It then returns an intent for this activity, so a fresh
                        // login after setup prefers that device among several. reloadViewDelayed
                        // was scheduled first, so the form comes back behind the setup screens.
                        ParticleDeviceSetupLibrary.startDeviceSetup(LoginActivity.this, (context, result) -> {
                            try {
                                String deviceId = result.getConfiguredDeviceId();
                                if (deviceId != null) {
                                    delegate.getDataset(getApplicationContext()).put(getString(R.string.newDeviceKey), deviceId);
                                }
                            } catch (NullPointerException e) {
                                OriLogger.e(TAG, "setup exception: ", e);
                            }
                            Intent loginIntent = new Intent(LoginActivity.this, LoginActivity.class);
                            return loginIntent;
                        });
                    } else {
                        // This puts back the buttons
                        reloadView();
                        // delegate.logOut runs after the form is restored. A later attempt will
                        // then have no cached user, because the code that follows relies on that.
                        delegate.logOut();
                    }
                } else {
                    // Picks a device after syncing, so keys written by other installs count.
                    // Success, dataset deletion and sync failure all make the same choice. The
                    // failure case reads the local dataset through the delegate, because the
                    // callback gets no dataset argument.
                    Dataset.SyncCallback syncCallback = new Dataset.SyncCallback() {
                        @Override
                        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                            // A freshly configured device wins over the last-used one. For
                            // example, with devices A and B, newDeviceKey = B and lastDeviceKey =
                            // A, B is chosen. An ID that is not in the list is ignored, and the
                            // next rule is tried.
                            String deviceId = dataset.get(LoginActivity.this.getString(R.string.newDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return;
                                    }
                                }
                            }

                            deviceId = dataset.get(LoginActivity.this.getString(R.string.lastDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return;
                                    }
                                }
                            }

                            // Neither key matched a listed device, so the order of the list
                            // decides. This is safe from an empty list, because this branch only
                            // runs for two or more devices.
                            proceed(devices.get(0));
                        }

                        @Override
                        public boolean onConflict(Dataset dataset,
                                               List<SyncConflict> conflicts) {
                            List<Record> resolved = new ArrayList<>();
                            for (SyncConflict conflict : conflicts) {
                                resolved.add(conflict.resolveWithRemoteRecord());
                            }
                            dataset.resolve(resolved);
                            OriLogger.w(TAG, "Dataset Conflict");
                            return true;
                        }

                        // Deletion on the remote side still picks a device from the local keys.
                        // Returning false keeps the local dataset.
                        @Override
                        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                            OriLogger.w(TAG, "Dataset Deleted");
                            String deviceId = dataset.get(LoginActivity.this.getString(R.string.newDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return false;
                                    }
                                }
                            }

                            deviceId = dataset.get(LoginActivity.this.getString(R.string.lastDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return false;
                                    }
                                }
                            }

                            proceed(devices.get(0));
                            return false;
                        }

                        @Override
                        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                            OriLogger.w(TAG, "Dataset Merged");
                            return true;
                        }

                        @Override
                        public void onFailure(DataStorageException dse) {
                            OriLogger.e(TAG, "findSystems: ", dse);
                            String deviceId = delegate.getDataset(getApplicationContext()).get(LoginActivity.this.getString(R.string.newDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return;
                                    }
                                }
                            }

                            deviceId = delegate.getDataset(getApplicationContext()).get(LoginActivity.this.getString(R.string.lastDeviceKey));
                            if (deviceId != null && !deviceId.isEmpty()) {
                                for (int index = 0; index < devices.size(); index++) {
                                    ParticleDevice device = devices.get(index);
                                    if (device.getID().equals(deviceId)) {
                                        proceed(device);
                                        return;
                                    }
                                }
                            }

                            proceed(devices.get(0));
                        }
                    };

                    // Starts the sync. The device choice waits for the callback, because both keys
                    // may have been updated remotely.
                    delegate.getDataset(getApplicationContext()).synchronize(syncCallback);
                }
            }

            // Listing failed, for example because the token was rejected or the network is down.
            // The SDK's best message is shown, and the form comes back so the user can retry.
            @Override
            public void onFailure(ParticleCloudException exception) {
                OriLogger.e(TAG, "findSystems: ", exception);
                showDialogMessage(getString(R.string.errorTitle), exception.getBestMessage());
                reloadView();
            }
        });
    }

    /**
     * Changes only clickability, not the enabled state, so the buttons keep their look while
     * loading. The Done handler in keyboardInit checks isClickable on the login button for the
     * same reason.
     */
    private void setButtonsClickable(boolean clickable) {
        mLogInButton.setClickable(clickable);
        mSignUpButton.setClickable(clickable);
        mForgotPassword.setClickable(clickable);
    }
}
