/*
 * Runs the settings screen: it shows the user's name and email, the device's name, Wi-Fi SSID and
 * model, and lets the user save a new name or device name, log out, open help or start device
 * setup. Fields are filled first from cached default preferences, then refreshed by a Cognito
 * user-details request and by calls to the device through the shared `AppDelegate`, which supplies
 * the device, user pool and dataset. The screen registers itself with the delegate on create and
 * restart, and detaches when finishing. Two atomic flags coordinate the callbacks: one makes two
 * concurrent saves finish the screen only once, and the other skips one reload after device setup.
 */
package com.dalravio.ori;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;

import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.ParticleDeviceSetupLibrary;
import io.particle.android.sdk.utils.Async;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Value returned by the system-type call when the device call throws; `handleSystemType`
     * ignores it, so the model label and the dataset stay unchanged.
     */
    private static final int PHOTON_ERROR = -1000;
    private static final String TAG = "SettingsActivity";
    private Button logoutButton, cancelButton, saveButton, supportButton, setupButton;
    private TextView email, model, wifi;
    private EditText unitName, name;
    private ParticleDevice myPhoton;
    private SharedPreferences pref;
    /**
     * Exit gate for saving. It starts true, and is set false only when a name update and a rename
     * both run. Whichever success callback comes first reads false from `getAndSet(true)` and does
     * not finish; the second reads true and finishes. With only one save running it stays true, so
     * that save finishes the screen itself.
     */
    private AtomicBoolean clearToExit = new AtomicBoolean(true);
    /**
     * Set by the setup button so that the `onRestart` after returning from device setup skips one
     * reload; `getAndSet(false)` in `onRestart` consumes it.
     */
    private AtomicBoolean cameFromSetup = new AtomicBoolean(false);
    private AppDelegate delegate;

    @Override
    public void onRestart() {
        super.onRestart();
        // A normal return from the background reloads everything, because `onStop` tore down the
        // delegate state when the screen was not finishing.
        if (!cameFromSetup.getAndSet(false)) {
            restartExecution();
        }
    }

    /**
     * Repeats the loading half of `endOfCreate`, relying on `pref` and the views it already
     * assigned. If the delegate no longer has a device, the screen cancels instead.
     */
    private void restartExecution() {
        delegate = AppDelegate.getInstance(getApplicationContext());
        delegate.setSettingsController(SettingsActivity.this);

        myPhoton = delegate.getPhoton();
        if(myPhoton == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // `onStop` ran `deinitializer` on the delegate, so the event subscription may be gone and
        // is renewed here.
        if (!delegate.isSubscribed()) {
            delegate.subscribeToEvents();
        }
        getUserAttributes();

        CognitoUserPool userPool = delegate.getPool(getApplicationContext());
        CognitoUser user = userPool.getCurrentUser();
        if (user != null) {
            user.getDetailsInBackground(getDetailsHandler);
        }
    }

    @Override
    public void onStop(){
        // When finishing, only the controller link is dropped. When merely stopped, the delegate
        // is torn down and the dataset is synchronized; `restartExecution` later rebuilds that
        // state.
        if (isFinishing()) {
            delegate.clearSettingsController();
        }
        else {
            delegate.deinitializer();
            Dataset data = delegate.getDataset(getApplicationContext());
            data.synchronize(delegate.generateSyncCallback("SettingsActivity", "onStop"));
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        delegate = AppDelegate.getInstance(getApplicationContext());
        delegate.setSettingsController(SettingsActivity.this);
        endOfCreate();
    }

    private void endOfCreate() {
        // `onCreate` already runs on the UI thread, so this body runs immediately, before
        // `onCreate` returns.
        SettingsActivity.this.runOnUiThread(() -> {
            myPhoton = delegate.getPhoton();
            if(myPhoton == null) {
                // Finishing here skips onStop, so the screen detaches itself from the delegate.
                delegate.clearSettingsController();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // `pref` and the views must be assigned before `getUserAttributes`, which reads both.
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            name = findViewById(R.id.nameTextValue);
            email = findViewById(R.id.emailTextValue);
            unitName = findViewById(R.id.unitNameTextValue);
            wifi = findViewById(R.id.wifiValue);
            model = findViewById(R.id.modelValue);
            buttonsInit();
            getUserAttributes();
            CognitoUserPool userPool = delegate.getPool(getApplicationContext());
            CognitoUser currentUser = userPool.getCurrentUser();
            if (currentUser != null) {
                currentUser.getDetailsInBackground(getDetailsHandler);
            }
        });
    }

    @Override
    public void onBackPressed() {
        //This handles the back arrow button
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Shows cached values first, then starts two device calls whose results arrive later. Only the
     * first call's result is handled here, by passing it to `handleSystemType`.
     */
    private void getUserAttributes() {
        if (pref.contains(getString(R.string.nameKey))) {
            name.setText(pref.getString(getString(R.string.nameKey), ""));
        }
        if (pref.contains(getString(R.string.emailKey))) {
            email.setText(pref.getString(getString(R.string.emailKey), ""));
        }
        if (pref.contains(getString(R.string.wifiKey))) {
            wifi.setText(pref.getString(getString(R.string.wifiKey), ""));
        }
        if (pref.contains(getString(R.string.modelKey))) {
            model.setText(pref.getString(getString(R.string.modelKey), ""));
        }
        // An empty or null name is left out, so the layout's own unit name text stays in place.
        if (myPhoton.getName() != null) {
            unitName.setText(myPhoton.getName());
        }

        try {
            Async.executeAsync(myPhoton, new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    try {
                        // The integer returned by the device's `remote` function is the
                        // system-type code handled in `onSuccess`.
                        return particleDevice.callFunction("remote", Collections.singletonList("1/0/1"));
                    } catch (ParticleDevice.FunctionDoesNotExistException e) {
                        OriLogger.e(TAG, "getUserAttributes: ", e);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "getUserAttributes: ", e);
                    }
                    // Both catch paths fall through to the sentinel, so `onSuccess` still runs and
                    // `handleSystemType` then does nothing.
                    return PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer result) {
                    handleSystemType(result);
                }

                @Override
                public void onFailure(ParticleCloudException exception) {
                    OriLogger.e(TAG, "getUserAttributes: ", exception);
                }
            });
        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "getUserAttributes: ", e);
        }

        try {
            // The work object comes from the delegate, so its result is handled there; a thrown
            // cloud exception is silently dropped.
            Async.executeAsync(myPhoton, delegate.generateApiWork("1/0/4",
                                                                  TAG,
                                                                  "getUserAttributes"));
        } catch (ParticleCloudException ignored) {

        }
    }

    /**
     * Maps the device's type code to a label. For example, 17 gives `systemQueen`, 23 gives
     * `systemOffice`, and any unlisted code such as 3 gives `systemDefault`.
     */
    private void handleSystemType(Integer result) {
        if (result != PHOTON_ERROR) {
            switch (result) {
                case 4:
                case 5:
                case 8:
                case 9:
                case 16:
                case 18:
                    model.setText(getString(R.string.systemFull));
                    break;
                case 6:
                case 7:
                case 10:
                case 11:
                case 17:
                case 19:
                    model.setText(getString(R.string.systemQueen));
                    break;
                case 12:
                case 13:
                case 14:
                case 20:
                case 21:
                    model.setText(getString(R.string.systemCloset));
                    break;
                case 15:
                case 22:
                    model.setText(getString(R.string.systemBed));
                    break;
                case 23:
                case 24:
                    model.setText(getString(R.string.systemOffice));
                    break;
                default:
                    model.setText(getString(R.string.systemDefault));
                    break;
            }
            // The label is cached so the next open shows it before the device answers.
            pref.edit().putString(getString(R.string.modelKey), model.getText().toString()).apply();
            Dataset data = delegate.getDataset(getApplicationContext());
            // The raw code is stored under the device ID plus ".type", so a device with ID "abc"
            // uses key "abc.type". It is written only when that key is absent or holds a different
            // code, so an unchanged value causes no write.
            String systemType = data.get(myPhoton.getID().concat(".type"));
            if (systemType == null) {
                data.put(myPhoton.getID().concat(".type"), result.toString());
            }
            else if(!systemType.equals(result.toString())) {
                data.put(myPhoton.getID().concat(".type"), result.toString());
            }
        }
    }

    private void buttonsInit () {
        supportButton = findViewById(R.id.support);
        setupButton = findViewById(R.id.setupSystem);
        logoutButton = findViewById(R.id.logout);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        saveButton.setOnClickListener(v -> {
            // Rejects an empty user name. An empty device name is rejected only when the device
            // currently has a non-empty name, so a nameless device may keep an empty field.
            if (name.getText().toString().isEmpty() ||
                    (unitName.getText().toString().isEmpty() &&
                            myPhoton.getName() != null &&
                            !myPhoton.getName().isEmpty())) {
                showDialogMessage(getString(R.string.errorTitle),
                                  getString(R.string.blankUpdateMessage));
            }
            else {
                boolean changeName;
                // Buttons stay disabled while saves are running; only the failure paths re-enable
                // them, because success finishes the screen.
                setButtonsClickable(false);
                boolean changeUnitName = false;
                if (myPhoton != null) {
                    if (myPhoton.getName() != null) {
                        changeUnitName = !unitName.getText().toString()
                                                  .equals(myPhoton.getName());
                    }
                    else {
                        changeUnitName = !unitName.getText().toString().isEmpty();
                    }
                }
                // Without a cached name there is nothing to compare against, so no name update is
                // sent.
                if (pref.contains(getString(R.string.nameKey))) {
                    changeName = !pref.getString(getString(R.string.nameKey), "")
                                      .equals(name.getText().toString());
                }
                else {
                    changeName = false;
                }
                // When nothing has changed, the screen closes at once without any network call.
                if (!changeName && !changeUnitName) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    if (changeName) {
                        CognitoUserPool userPool = delegate.getPool(getApplicationContext());
                        CognitoUser currentUser = userPool.getCurrentUser();
                        if (currentUser != null) {
                            CognitoUserAttributes userAttributes = new CognitoUserAttributes();
                            userAttributes.addAttribute(getString(R.string.AWSName),
                                                        name.getText().toString());
                            // With a rename also pending, the gate is closed so that this update
                            // alone cannot finish the screen.
                            clearToExit.set(!changeUnitName);
                            currentUser.updateAttributesInBackground(userAttributes, updateHandler);
                        }
                    }
                    if (changeUnitName) {
                        try {
                            Async.executeAsync(myPhoton, new Async.ApiWork<ParticleDevice, Boolean>() {
                                @Override
                                public Boolean callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                                    try {
                                        particleDevice.setName(unitName.getText().toString());
                                    } catch (Exception e) {
                                        OriLogger.e(TAG, "rename: ", e);
                                        return false;
                                    }
                                    return true;
                                }

                                @Override
                                public void onSuccess(Boolean result) {
                                    if (result) {
                                        // Finishes only if the name update is not still pending;
                                        // see `clearToExit`.
                                        if (clearToExit.getAndSet(true)) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                    else {
                                        showDialogMessage(getString(R.string.errorTitle),
                                                          getString(R.string.systemRenameFailMessage));
                                        setButtonsClickable(true);
                                    }
                                }

                                @Override
                                public void onFailure(ParticleCloudException exception) {
                                    OriLogger.e(TAG, "rename: ", exception);
                                    showDialogMessage(getString(R.string.errorTitle),
                                                      getString(R.string.systemRenameFailMessage));
                                    setButtonsClickable(true);
                                }
                            });
                        } catch (ParticleCloudException e) {
                            OriLogger.e(TAG, "rename: ", e);
                            showDialogMessage(getString(R.string.errorTitle),
                                              getString(R.string.systemRenameFailMessage));
                            setButtonsClickable(true);
                        }
                    }
                }
            }
        });
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        supportButton.setOnClickListener(v -> {
            Intent onSupport = new Intent(SettingsActivity.this, HelpActivity.class);
            startActivity(onSupport);
        });
        // Tapping the Wi-Fi value only shows an explanatory dialog and does not change any
        // setting.
        wifi.setOnClickListener( v -> showDialogMessage(getString(R.string.changeWiFiTitle),
                                                        getString(R.string.change_wifi))
        );
        // The keyboard is hidden only when focus leaves both text fields, so moving between name
        // and unit name keeps it open.
        name.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!unitName.hasFocus()){
                    hideKeyboard(v);
                }
            }
        });
        unitName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!name.hasFocus()){
                    hideKeyboard(v);
                }
            }
        });
        // Clearing all default preferences also drops the cached name, email, Wi-Fi and model.
        // `RESULT_CANCELED` tells the caller the session ended.
        logoutButton.setOnClickListener(v -> {
            delegate.logOut();
            pref.edit().clear().apply();
            setResult(RESULT_CANCELED);
            finish();
        });
        setupButton.setOnClickListener( v-> {
            // Set before setup starts, so the `onRestart` on return skips `restartExecution`.
            cameFromSetup.set(true);
            Dataset data = delegate.getDataset(getApplicationContext());
            // The old new-device entry is removed first, so after setup the key holds only an ID
            // from this run, or nothing.
            data.remove(getString(R.string.newDeviceKey));
            // The callback returns the intent to open after setup: `LoginActivity` normally, or
            // this screen's own intent when reading the result throws `NullPointerException`. A
            // configured device ID is stored before returning.
            ParticleDeviceSetupLibrary.startDeviceSetup(SettingsActivity.this, (context, result) -> {
                String deviceID;
                try {
                    deviceID = result.getConfiguredDeviceId();
                    if (deviceID != null) {
                        delegate.getDataset(getApplicationContext())
                                .put(getString(R.string.newDeviceKey), deviceID);
                    }
                } catch (NullPointerException e) {
                    OriLogger.e(TAG, "settings setup: ", e);
                    return getIntent();
                }
                return new Intent(SettingsActivity.this, LoginActivity.class);
            });
        });
    }

    /**
     * Used by both focus listeners. A view without a window token makes `hideSoftInputFromWindow`
     * do nothing, and a `NullPointerException` from the call is only logged.
     */
    public void hideKeyboard (View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hideKeyboard: ", e);
        }
    }

    /**
     * Must run on the UI thread because it touches the view; the SSID is also cached for the next
     * open.
     */
    private void handleWiFiSSID(String result) {
        wifi.setText(result);
        pref.edit().putString(getString(R.string.wifiKey), result).apply();
    }

    /**
     * Receives device events by name and ignores every name but the SSID reply. The work is posted
     * to the UI thread, so callers may use any thread.
     */
    public void oriSystemEventHandler(String eventName, String eventData) {
        switch(eventName) {
            case "ori/r/wifi_ssid":
                SettingsActivity.this.runOnUiThread(() -> handleWiFiSSID(eventData));
                break;
        }
    }

    /**
     * Replaces the cached name and email with the server's values. The stored strings are taken
     * back from the views, so they match exactly what is shown.
     */
    GetDetailsHandler getDetailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            Map<String, String> attrs = cognitoUserDetails.getAttributes().getAttributes();
            name.setText(attrs.get(getString(R.string.AWSName)));
            email.setText(attrs.get(getString(R.string.AWSEmail)));
            pref.edit().putString(getString(R.string.nameKey),
                                  name.getText().toString()).apply();
            pref.edit().putString(getString(R.string.emailKey),
                                  email.getText().toString()).apply();
        }

        @Override
        public void onFailure(Exception exception) {
            OriLogger.e(TAG, "getDetailsHandler: ", exception);
        }
    };
    /**
     * On success the new name is cached, and the screen finishes unless a rename is still pending.
     * On failure the server's message is shown and the buttons are re-enabled, while the edited
     * name stays in the field.
     */
    UpdateAttributesHandler updateHandler = new UpdateAttributesHandler() {
        @Override
        public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
            pref.edit().putString(getString(R.string.nameKey),
                                  name.getText().toString()).apply();
            if (clearToExit.getAndSet(true)) {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onFailure(Exception exception) {
            showDialogMessage(getString(R.string.errorTitle), exception.getMessage());
            setButtonsClickable(true);
        }
    };

    /**
     * Posts to the UI thread because it is called from background callbacks; a null title or body
     * is simply left off the dialog.
     */
    private void showDialogMessage(String title, String body) {
        SettingsActivity.this.runOnUiThread(() -> {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(SettingsActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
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
     * Toggles every button plus the Wi-Fi value; the two text fields stay editable while saves
     * run.
     */
    private void setButtonsClickable(boolean clickable) {
        logoutButton.setClickable(clickable);
        cancelButton.setClickable(clickable);
        saveButton.setClickable(clickable);
        setupButton.setClickable(clickable);
        wifi.setClickable(clickable);
        supportButton.setClickable(clickable);
    }
}
