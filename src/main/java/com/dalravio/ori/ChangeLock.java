/*
 * Lets the user enter a new four-entry lock combination on a keypad and send it to the connected
 * device. Key presses fill four slots in order through enterPress, and updateText redraws the
 * entry icons after each change. The set button packs the slots into one integer and calls the
 * device's "remote" function in the background. handleLockResult then saves a non-negative reply
 * into the dataset or shows an error dialog. Each path that finds no device calls setResult(1) and
 * finishes.
 */
package com.dalravio.ori;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.utils.Async;

import java.util.Collections;

public class ChangeLock extends AppCompatActivity {
    private static final String TAG = "ChangeLockActivity";
    /**
     * Sentinel for an empty slot, one past the highest key index 3, so "slot < unset" means the
     * slot is filled.
     */
    private static final int unset = 4;
    /**
     * Set in onCreate to 3 or 4 from the device's layout; grabImage uses it to pick between the
     * two icon sets.
     */
    private int numButtons;
    private int first = unset;
    private int second = unset;
    private int third = unset;
    private int fourth = unset;

    /**
     * Returned by callApi when callFunction throws, so onSuccess can tell that case apart from a
     * real device reply.
     */
    private static final int PHOTON_ERROR = -1000;

    private Button resetButton;
    private Button setButton;
    private Button cancelButton;
    private TextView text;
    private ImageView firstEntry;
    private ImageView secondEntry;
    private ImageView thirdEntry;
    private ImageView fourthEntry;

    @Override
    @MainThread //also ui thread here because these are ui objects
    public void onRestart() {
        // Returning to this screen with no device ends it with result 1; otherwise the event
        // subscription is restored if it was dropped.
        super.onRestart();
        AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
        if (thisAppInstance.getPhoton() == null) {
            setResult(1);
            finish();
        } else {
            if (!thisAppInstance.isSubscribed()) { //re-subscribe
                thisAppInstance.subscribeToEvents();
            }
        }
    }

    @Override
    public void onStop() {
        // Only a stop that is not a finish tears down the app state and synchronizes the dataset,
        // so leaving through finish() skips this work.
        if (!isFinishing()) {
            //Not being killed here, so deinit
            AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
            thisAppInstance.deinitializer();
            Dataset dataset = thisAppInstance.getDataset(getApplicationContext());
            dataset.synchronize(thisAppInstance.generateSyncCallback(TAG, "onStop"));
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    @MainThread //also ui thread here because these are ui objects
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_lock);
        text = findViewById(R.id.instructionsView);

        setButton = findViewById(R.id.setButton);
        cancelButton = findViewById(R.id.cancelButton);
        resetButton = findViewById(R.id.resetButton);

        firstEntry = findViewById(R.id.buttonDisplayOne);
        secondEntry = findViewById(R.id.buttonDisplayTwo);
        thirdEntry = findViewById(R.id.buttonDisplayThree);
        fourthEntry = findViewById(R.id.buttonDisplayFour);

        Button one = findViewById(R.id.buttonOne);
        Button two = findViewById(R.id.buttonTwo);
        Button three = findViewById(R.id.buttonThree);
        Button four = findViewById(R.id.buttonFour);
        Button five = findViewById(R.id.buttonFive);

        one.setOnClickListener(view -> {
            enterPress(0);
        });
        two.setOnClickListener(view -> {
            enterPress(1);
        });
        three.setOnClickListener(view -> {
            enterPress(2);
        });
        four.setOnClickListener(view -> {
            enterPress(3);
        });
        // In the three-button layout button two is hidden and button five takes its place, so five
        // also enters index 1.
        five.setOnClickListener(view -> {
            enterPress(1);
        });

        // Clearing resets every slot to unset, so updateText falls to its empty branch and hides
        // all entries.
        resetButton.setOnClickListener(view -> {
            clearPasscode();
            updateText();
        });

        cancelButton.setOnClickListener(view -> {
            //cancel button: Send user back to settings page
            setResult(RESULT_CANCELED);
            finish();
        });

        setButton.setOnClickListener(view -> {
            //set button: set lock state
            setButtonsClickable(false);
            AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
            ParticleDevice photon = thisAppInstance.getPhoton();
            if (photon == null) {
                setResult(1);
                finish();
            } else {
                int encodedCombo;

                // Each slot holds 0 to 3 and takes two bits, with the first slot highest. For
                // slots 1, 0, 3, 2 this gives (1<<6)|(0<<4)|(3<<2)|2 = 78. The set button only
                // shows once all four slots are filled, so unset never reaches this step.
                encodedCombo = first;
                encodedCombo = encodedCombo << 2 | second;
                encodedCombo = encodedCombo << 2 | third;
                encodedCombo = encodedCombo << 2 | fourth;

                final String command = "1/0/11/" + encodedCombo;
                try {
                    Async.executeAsync(photon, new Async.ApiWork<ParticleDevice, Integer>() {
                        @Override
                        public Integer callApi(@NonNull ParticleDevice particleDevice) throws ParticleCloudException {
                            try {
                                // Any exception from the function call is logged and turned into
                                // PHOTON_ERROR instead of reaching onFailure.
                                return particleDevice.callFunction("remote", Collections.singletonList(command));
                            } catch (Exception e) {
                                OriLogger.e(TAG, "setButton: ", e);
                                return PHOTON_ERROR;
                            }
                        }

                        @Override
                        public void onSuccess(@NonNull Integer returnValue) {
                            // Any value other than the sentinel is passed on, including negative
                            // device replies, which handleLockResult sorts out.
                            if (returnValue != PHOTON_ERROR) {
                                handleLockResult(returnValue);
                            } else {
                                showDialogMessage(getString(R.string.errorTitle), getString(R.string.unexpectedErrorMessage));
                            }
                            setButtonsClickable(true);
                        }

                        @Override
                        public void onFailure(@NonNull ParticleCloudException exception) {
                            OriLogger.e(TAG, "setButton: ", exception);
                            showDialogMessage(getString(R.string.errorTitle), exception.getBestMessage());
                            setButtonsClickable(true);
                        }
                    });
                } catch (ParticleCloudException exception) {
                    //Calling Particle failed. Show error and continue
                    OriLogger.e(TAG, "setButton: ", exception);
                    showDialogMessage(getString(R.string.errorTitle), exception.getBestMessage());
                    setButtonsClickable(true);
                }
            }
        });

        AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
        // Choosing the layout hides the keys that layout does not use: two and four for three
        // buttons, five for four buttons.
        if (SystemInfo.hasThreeDotsOnly(thisAppInstance.getPhoton(), thisAppInstance.getDataset(getApplicationContext()))) {
            //3-button
            numButtons = 3;
            ImageView imageView = findViewById(R.id.interfaceGraphic);
            imageView.setImageResource(R.drawable.lock_graphic_3);
            two.setVisibility(View.INVISIBLE);
            four.setVisibility(View.INVISIBLE);
        } else {
            //4-button
            numButtons = 4;
            five.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fills the first empty slot with the pressed index and ignores presses once all four are
     * full. Slots only fill in order, so a filled later slot means every earlier one is filled
     * too. For example, pressing 2 and then 0 gives first=2 and second=0.
     */
    void enterPress(int button) {
        if (first < unset) { //if first is full
            if (second < unset) { //if second is full
                if (third < unset) { //if third is full
                    if (fourth < unset) { //if fourth is full
                        //Out of available entry fields
                        return;
                    } else {
                        fourth = button;
                    }
                } else {
                    third = button;
                }
            } else {
                second = button;
            }
        } else {
            first = button;
        }
        updateText();
    }

    /**
     * Only resets the slots; callers must call updateText to refresh the screen.
     */
    void clearPasscode() {
        first = unset;
        second = unset;
        third = unset;
        fourth = unset;
    }

    /**
     * Maps a key index to its icon. In the three-button set, every index past 1 uses the
     * bottom-left icon.
     */
    int grabImage (int index) {
        if (numButtons == 3) {
            switch (index) {
                case 0: {
                    return R.drawable.top_left_3;
                }
                case 1: {
                    return R.drawable.middle_right_3;
                }
                default: {
                    return R.drawable.bottom_left_3;
                }
            }
        } else {
            switch (index) {
                case 0: {
                    return R.drawable.top_left;
                }
                case 1: {
                    return R.drawable.top_right;
                }
                case 2: {
                    return R.drawable.bottom_left;
                }
                default: {
                    return R.drawable.bottom_right;
                }
            }
        }
    }

    @MainThread
    void updateText () {
        // Each filled slot shows its icon, and the first empty slot hides itself and all later
        // ones. The reset button appears once the first slot is filled.
        if (first < unset) { //if first is full
            resetButton.setVisibility(View.VISIBLE);
            text.setText(R.string.change_lock_entered);
            firstEntry.setImageResource(grabImage(first));
            firstEntry.setVisibility(View.VISIBLE);
            if (second < unset) { //if second is full
                secondEntry.setImageResource(grabImage(second));
                secondEntry.setVisibility(View.VISIBLE);
                if (third < unset) { //if third is full
                    thirdEntry.setImageResource(grabImage(third));
                    thirdEntry.setVisibility(View.VISIBLE);
                    if (fourth < unset) { //if fourth is full
                        fourthEntry.setImageResource(grabImage(fourth));
                        fourthEntry.setVisibility(View.VISIBLE);
                        // With all four slots filled the method returns here, so the hide step at
                        // the end is skipped and the set button stays visible.
                        setButton.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        fourthEntry.setVisibility(View.INVISIBLE);
                    }
                } else {
                    thirdEntry.setVisibility(View.INVISIBLE);
                    fourthEntry.setVisibility(View.INVISIBLE);
                }
            } else {
                secondEntry.setVisibility(View.INVISIBLE);
                thirdEntry.setVisibility(View.INVISIBLE);
                fourthEntry.setVisibility(View.INVISIBLE);
            }
        } else {
            text.setText(R.string.change_lock_instructions);
            firstEntry.setVisibility(View.INVISIBLE);
            secondEntry.setVisibility(View.INVISIBLE);
            thirdEntry.setVisibility(View.INVISIBLE);
            fourthEntry.setVisibility(View.INVISIBLE);
            resetButton.setVisibility(View.INVISIBLE);
        }
        // Reached whenever any slot is empty, so a partly entered combination can never be sent.
        setButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles the device's reply to the set command; the dialog outcomes close the screen only
     * after the user dismisses them.
     */
    @MainThread
    void handleLockResult (Integer result) {
        AppDelegate thisAppInstance = AppDelegate.getInstance(getApplicationContext());
        ParticleDevice photon = thisAppInstance.getPhoton();
        if (photon == null) {
            setResult(1);
            finish();
        } else {
            Dataset dataset = thisAppInstance.getDataset(getApplicationContext());
            // A non-negative reply is stored under the device ID plus ".plc" when it differs from
            // the saved value. For example, a reply of 78 writes "78".
            if (result >= 0) {
                String plc = dataset.get(photon.getID().concat(".plc"));
                String stringResult = result.toString();
                if (plc == null || !plc.equals(stringResult)) {
                    dataset.put(photon.getID().concat(".plc"), stringResult);
                }
                String lc = dataset.get(photon.getID().concat(".lc"));
                // The ".lc" value is replaced only when one already exists and is not
                // Locker.UNSET.
                if (lc != null && !lc.equals(Locker.UNSET)) {
                    //only update if there is a lock combination
                    dataset.put(photon.getID().concat(".lc"), stringResult);
                }
                setResult(RESULT_OK);
                finish();
            } else if (result == -5) {
                showDialogMessageAndExit(getString(R.string.errorTitle), getString(R.string.possibleWrongSystemTypeMessage));
            } else {
                showDialogMessageAndExit(getString(R.string.errorTitle), getString(R.string.appVersionError));
            }
        }
    }

    /**
     * Posts to the UI thread through runOnUiThread, so it can be called from any thread; a null
     * title or message is left off the dialog.
     */
    private void showDialogMessage(final String title, final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ChangeLock.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) dlgAlert.setTitle(title);
            if (message != null) dlgAlert.setMessage(message);
            dlgAlert.create().show();
        });
    }

    private void showDialogMessageAndExit(final String title, final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ChangeLock.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) dlgAlert.setTitle(title);
            if (message != null) dlgAlert.setMessage(message);
            AlertDialog alertDialog = dlgAlert.create();
            // Dismissing the dialog cancels and finishes the screen, so the user stays until they
            // have seen the error.
            alertDialog.setOnDismissListener(dialog -> {
                //Leave once the user has dismissed the error
                setResult(RESULT_CANCELED);
                finish();
            });
            alertDialog.show();
        });
    }

    /**
     * Only the three action buttons are toggled; the keypad keys stay clickable while a call is in
     * flight.
     */
    private void setButtonsClickable(boolean clickable) {
        setButton.setClickable(clickable);
        cancelButton.setClickable(clickable);
        resetButton.setClickable(clickable);
    }

}
