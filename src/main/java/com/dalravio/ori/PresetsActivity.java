/*
 * Shows a single preset screen, chosen by an integer intent extra, and sends that preset to the
 * Particle device as a "remote" function call when Set is pressed. onCreate picks the logo and
 * title from the preset and from SystemInfo checks on the device. The activity registers with
 * AppDelegate as presets controller, so light events reach oriSystemEventHandler and move the 0–25
 * brightness slider. seekBarEnabled gates slider and shortcut-button input: it is cleared when a
 * brightness command goes out, and set again on a non-negative result or when an error dialog is
 * dismissed. A successful preset finishes the activity with the preset number as its result code.
 */
package com.dalravio.ori;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.utils.Async;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Result codes seen by the caller: RESULT_OK on cancel or back, RESULT_CANCELED when the delegate
 * has no device, the preset number after a successful command, and WRONG_SYSTEM_INT after a
 * mismatched-system dialog.
 */
public class PresetsActivity extends AppCompatActivity {

    private static final String TAG = "PresetsActivity";

    // photon connection interruption error
    private static final int PHOTON_ERROR = -1000;

    // Intent values for the preset
    private static final int CLOSET_INT = 1;
    private static final int LIVING_INT = 2;
    private static final int BEDROOM_INT = 3;
    private static final int CLOSET_CLOSE_INT = 5;
    private static final int CLOSET_OPEN_INT = 6;
    /**
     * Returned as the activity result by showDialogMessageAndExit when the device rejects the
     * preset as not matching its system type.
     */
    private static final int WRONG_SYSTEM_INT = 7;

    /**
     * Read once in onCreate; when the extra is missing it holds PHOTON_ERROR, which matches no
     * case, so the layout's default logo and title stay and setPreset returns without sending
     * anything.
     */
    private int preset;

    // these widgets span all possible presets
    private TextView presetText;
    private ImageView logo;
    private Button setButton;
    private Button cancelButton;

    /**
     * When checked, setPreset appends "/256" to the command; it is pre-checked for cloud bed
     * systems.
     */
    private Switch includeLights;


    private ImageButton noLightButton;
    private ImageButton medLightButton;
    private ImageButton fullLightButton;
    /**
     * Progress runs 0 to 25; values are multiplied by 10 before being sent, so 25 becomes 250.
     */
    private SeekBar brightnessSlider;
    // makes sure you only move the brightnessSlider with the ImageButton after the Photon confirms the last operation
    private AtomicBoolean seekBarEnabled = new AtomicBoolean(true);


    /**
     * Taken from the delegate in onCreate and again in onRestart; a null device finishes the
     * activity.
     */
    private ParticleDevice myPhoton;
    // Our controlling delegate
    private AppDelegate delegate;


    /* Lifecycle hooks */
    /*******************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presets);

        // get the delegate
        delegate = AppDelegate.getInstance(getApplicationContext());
        // Registration happens before the null check below, which is why that branch has to clear
        // the controller itself.
        delegate.setPresetsController(this);

        // get the photon from the delegate
        myPhoton = delegate.getPhoton();
        if (myPhoton == null) {
            // Finishing here skips onStop, so the screen detaches itself from the delegate.
            delegate.clearPresetsController();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // get the views of the layout
        logo = findViewById(R.id.preset_ori_logo);
        presetText = findViewById(R.id.presets_title);

        // get the intent
        final Intent callerIntent = getIntent();
        String intentString = getString(R.string.titleIntent);

        // Falls back to PHOTON_ERROR when the caller did not supply a preset.
        preset = callerIntent.getIntExtra(intentString, PHOTON_ERROR);

        // There is no default case, so an unrecognised preset keeps the logo and title from the
        // layout.
        switch (preset) {
            case CLOSET_INT:
                // Slim systems get their own closet and couch icons; other systems use the
                // standard ones.
                if (SystemInfo.isLockableSlim(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.slim_closet);
                } else {
                    logo.setImageResource(R.drawable.closet_icon);
                }
                presetText.setText(R.string.closetPresetTitle);
                break;
            case LIVING_INT:
                if (SystemInfo.isLockableSlim(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.slim_couch);
                } else {
                    logo.setImageResource(R.drawable.couch_icon);
                }
                presetText.setText(R.string.couchPresetTitle);
                break;
            case BEDROOM_INT:
                logo.setImageResource(R.drawable.bed_icon);
                presetText.setText(R.string.bedroomPresetTitle);
                break;
            case CLOSET_CLOSE_INT:
                // On a lockable closet the arrow is fixed but the title depends on the wall side:
                // with the wall on the right the left arrow opens, otherwise it closes. setPreset
                // follows the same rule and sends "4/0/5" for the opening direction and "4/0/18"
                // for the closing one.
                if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.left_arrow);
                    if (SystemInfo.closetWallOnRight(myPhoton, delegate.getDataset(getApplicationContext()))) {
                        presetText.setText(getString(R.string.openLeftArrowPresetTitle));
                    } else {
                        presetText.setText(getString(R.string.closeLeftArrowPresetTitle));
                    }
                } else if (SystemInfo.isLockableClosetHanger(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.hanger_close);
                    presetText.setText(getString(R.string.closetClosePresetTitle));
                } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.bed_up);
                    presetText.setText(getString(R.string.bedUpPresetText));
                } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.office_close);
                    presetText.setText(getString(R.string.officeClosePresetText));
                } else {
                    logo.setImageResource(R.drawable.closet_close);
                    presetText.setText(getString(R.string.closetClosePresetTitle));
                }
                break;
            case CLOSET_OPEN_INT:
                // Mirror of the close case: with the wall on the right the right arrow closes,
                // otherwise it opens.
                if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.right_arrow);
                    if (SystemInfo.closetWallOnRight(myPhoton, delegate.getDataset(getApplicationContext()))) {
                        presetText.setText(getString(R.string.closeRightArrowPresetTitle));
                    } else {
                        presetText.setText(getString(R.string.openRightArrowPresetTitle));
                    }
                } else if (SystemInfo.isLockableClosetHanger(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.hanger_open);
                    presetText.setText(getString(R.string.closetOpenPresetTitle));
                } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.bed_down);
                    presetText.setText(getString(R.string.bedDownPresetText));
                } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    logo.setImageResource(R.drawable.office_open);
                    presetText.setText(getString(R.string.officeOpenPresetText));
                } else {
                    logo.setImageResource(R.drawable.closet_open);
                    presetText.setText(getString(R.string.closetOpenPresetTitle));
                }
                break;
        }

        // need this for everything
        setButton = (Button) findViewById(R.id.set_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        includeLights = (Switch) findViewById(R.id.preset_switch);

        TextView explanationText = (TextView) findViewById(R.id.explanation_text);

        // Cloud beds get their own instructions, have the lights switch switched on by default,
        // and relabel it.
        if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
            explanationText.setText(Html.fromHtml(getString(R.string.cb_presets_instructions)));
            includeLights.setChecked(true);
            TextView includeLightsText = findViewById(R.id.includeLightsText);
            includeLightsText.setText(getString(R.string.cb_include_lights_text));
        } else {
            explanationText.setText(Html.fromHtml(getString(R.string.presets_instructions)));
        }

        // the brightness slider has 26 levels (0 to 25)
        noLightButton = (ImageButton) findViewById(R.id.noLightButtonPre);
        medLightButton = (ImageButton) findViewById(R.id.medLightButtonPre);
        fullLightButton = (ImageButton) findViewById(R.id.fullLightButtonPre);
        brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider_pre);

        // The brightness extra is applied directly as a slider level (0–25), not scaled like
        // device values; it defaults to 0.
        brightnessSliderInit(callerIntent.getIntExtra(getString(R.string.brightnessIntent), 0));

        // set button callback
        setButton.setOnClickListener(v -> {
            // Both buttons stay unclickable while the command is in flight, which prevents a
            // second send; every error path in setPreset clicks them back on, and success finishes
            // the activity.
            setButtonsClickable(false);
            setPreset();
        });

        // cancel button callback
        cancelButton.setOnClickListener(v -> {
            // Same result as back: the caller learns that no preset was applied.
            setResult(RESULT_OK);
            finish();
        });
    }


    @Override
    public void onRestart() {
        // After onStop without finishing, the delegate was deinitialised, so this re-registers the
        // screen, re-reads the device and resubscribes to events if needed.
        super.onRestart();

        // get the delegate
        delegate = AppDelegate.getInstance(getApplicationContext());
        delegate.setPresetsController(this);

        // get the photon from the delegate
        myPhoton = delegate.getPhoton();
        if (myPhoton == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (!delegate.isSubscribed()) {
            delegate.subscribeToEvents();
        }

    }

    @Override
    public void onStop() {
        // isFinishing separates leaving the screen, where only the controller link is dropped,
        // from going to the background, where connections are closed and the dataset synchronised.
        if (isFinishing()) {
            // Only do the clean up if we're really finishing
            delegate.clearPresetsController();
        } else {
            // Otherwise close our connections and synchronize the dataset
            delegate.deinitializer();

            delegate.getDataset(getApplicationContext())
                    .synchronize(delegate.generateSyncCallback("PresetsActivity", "onStop"));

        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // when the user exits the activity, no preset will be set
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    // updates the slider from an analog LED value in [0, 255]
    private void updateLEDSlider(int value) {
        // Device values outside 0–255 are ignored. Example: 128 gives 12.8, truncated to 12, which
        // styleBrightnessSlider shows as medium; 255 gives 25.
        if (value >= 0 && value <= 255) {
            // the slider ranges from 0 to 25, so scale the value down (truncating)
            adjustAndStyleBrightnessSlider((int) (value / 10.0));
        }
    }

    /**
     * Styling runs after setting progress because styleBrightnessSlider may snap the value to 0 or
     * 25 and choose the buttons from it.
     */
    private void adjustAndStyleBrightnessSlider(final int newProgress) {
        // and update the view
        brightnessSlider.setProgress(newProgress);

        styleBrightnessSlider();
    }


    // styles the brightness slider depending on its level
    private void styleBrightnessSlider() {
        // The button highlight is cumulative. "No light" is always selected, medium is added above
        // 11, and full is added above 22. Low values snap to 0 and high values snap to 25.
        // Example: progress 2 becomes 0 with only "no light" selected; 15 selects "no light" and
        // medium; 23 selects all three and becomes 25. The threshold checks use curProgress, the
        // value read before any snapping. If the change listener fires on a snap, the snapped
        // value re-enters here and stays unchanged, because 0 is below 3 and 25 is above 22.
        turnOffBrightnessButtons();
        int curProgress = brightnessSlider.getProgress();

        noLightButton.setSelected(true);
        if (curProgress < 3) {
            // snap low values to zero
            brightnessSlider.setProgress(0);
        }
        if (curProgress > 11) {
            medLightButton.setSelected(true);
        }
        if (curProgress > 22) {
            fullLightButton.setSelected(true);
            brightnessSlider.setProgress(25);
        }
    }


    private void turnOffBrightnessButtons() {
        noLightButton.setSelected(false);
        medLightButton.setSelected(false);
        fullLightButton.setSelected(false);
    }

    /**
     * The event payload is parsed with Integer.valueOf, so it must be a plain decimal integer.
     */
    private void updateLEDSlider(String strInt) {
        updateLEDSlider(Integer.valueOf(strInt));
    }


    // event handling
    public void oriSystemEventHandler(String event, final String data) {
        // The body is posted to the UI thread because it touches views. Only the two light-set
        // events are handled; all other events are ignored.
        runOnUiThread(() -> {
            switch (event) {
                case "ori/p/lights/set":    // Photon set lights
                case "ori/r/lights/set":    // Ring set lights
                    updateLEDSlider(data);
                    break;
            }
        });
    }


    // sends the analog brightness value to the system
    private void adjustLED(final int brightness) {

        // The argument string is built from the analog value, so slider level 12 is sent as
        // "5/1/120/".
        final String analogVal = "5/1/" + brightness + "/";

        try {
            Async.executeAsync(myPhoton, new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    try {
                        // Any exception in the call is turned into PHOTON_ERROR. It then reaches
                        // onSuccess as a negative code and retracts the slider, rather than going
                        // through onFailure.
                        return particleDevice.callFunction("remote", Collections.singletonList(analogVal));
                    } catch (Exception e) {
                        OriLogger.e(TAG, "adjustLED: ", e);
                        return PHOTON_ERROR;
                    }
                }

                @Override
                public void onSuccess(Integer resultCode) {
                    // Every negative code is an error. -30 means the system is locked: the slider
                    // is cleared and a locked message is shown instead of the general lights
                    // error.
                    if (resultCode < 0) {
                        // hardware error
                        if (resultCode == -30) {
                            // special case for locked system
                            brightnessSlider.setProgress(0);
                            turnOffBrightnessButtons();
                            showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                        } else {
                            // all other negative results
                            retractBrightnessSlider();
                        }
                    } else {
                        // no hardware error, enable seek bar again
                        seekBarEnabled.set(true);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    // particle api error
                    OriLogger.e(TAG, "adjustLED: ", e);

                    retractBrightnessSlider();
                }
            });
        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "adjustLED: ", e);
            retractBrightnessSlider();

        }
    }

    // set brightness back to 0 and show hardware error
    private void retractBrightnessSlider() {
        // undo the slider change
        brightnessSlider.setProgress(0);
        turnOffBrightnessButtons();
        showDialogMessage(getString(R.string.errorTitle), getString(R.string.lightsErrorMessage));
    }

    // this inits the seek bar
    private void brightnessSliderInit(int initProgress) {
        // Initial styling happens before the listener is installed, so setting the starting value
        // sends no command.
        adjustAndStyleBrightnessSlider(initProgress);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, including programmatic ones from device events, so the
                // buttons always match the slider.
                styleBrightnessSlider();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int brightness = seekBar.getProgress();
                // map the slider level to the analog range
                adjustLED(brightness * 10);
            }
        });

        // Returning true consumes the touch, so the SeekBar ignores it. While seekBarEnabled is
        // false every event is swallowed and the slider is frozen. When it is true, ACTION_UP
        // atomically clears the flag and returns false. The SeekBar then finishes the drag, and
        // onStopTrackingTouch sends the command.
        brightnessSlider.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // apply the state of seekBarEnabled and then disable it
                return !seekBarEnabled.getAndSet(false);
            } else {
                return !seekBarEnabled.get();
            }
        });

        noLightButton.setOnTouchListener(new View.OnTouchListener() {
            // Decided on ACTION_DOWN: if input was disabled when the gesture started, its move and
            // up events are ignored.
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from ACTION_DOWN makes this listener receive the rest of the
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(0);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging past the button's right edge turns the press into a slider drag.
                    // The level is the raw screen x over the slider width times 25, so raw x 540
                    // on a 1080-wide slider gives 12.
                    if (event.getX() > noLightButton.getWidth()) {
                        adjustAndStyleBrightnessSlider((int) (event.getRawX() / brightnessSlider.getWidth() * 25.0f));
                        return false;
                    }
                    adjustAndStyleBrightnessSlider(0);
                } else if (operate && event.getAction() == MotionEvent.ACTION_UP) {
                    // On release, the current level is restyled, input is frozen until the device
                    // answers, and the level times 10 is sent.
                    adjustAndStyleBrightnessSlider(brightnessSlider.getProgress());
                    seekBarEnabled.set(false);
                    adjustLED(brightnessSlider.getProgress() * 10);
                }
                return false;
            }
        });

        medLightButton.setOnTouchListener(new View.OnTouchListener() {
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(12);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The medium button drags the slider when the finger leaves it on either side,
                    // and snaps back to 12 while inside.
                    if (event.getX() > medLightButton.getWidth() || event.getX() < 0) {
                        adjustAndStyleBrightnessSlider((int) (event.getRawX() / brightnessSlider.getWidth() * 25.0f));
                    } else {
                        adjustAndStyleBrightnessSlider(12);
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_UP) {
                    adjustAndStyleBrightnessSlider(brightnessSlider.getProgress());
                    seekBarEnabled.set(false);
                    adjustLED(brightnessSlider.getProgress() * 10);
                }
                return false;
            }
        });

        fullLightButton.setOnTouchListener(new View.OnTouchListener() {
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(25);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The full button only drags when the finger moves to its left, since nothing
                    // lies past level 25; otherwise it stays at 25.
                    if (event.getX() < 0) {
                        adjustAndStyleBrightnessSlider((int) (event.getRawX() / brightnessSlider.getWidth() * 25.0f));
                    } else {
                        adjustAndStyleBrightnessSlider(25);
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_UP) {
                    adjustAndStyleBrightnessSlider(brightnessSlider.getProgress());
                    seekBarEnabled.set(false);
                    adjustLED(brightnessSlider.getProgress() * 10);
                }
                return false;
            }
        });
    }

    /* System callbacks */
    /********************/

    // user press this button to submit the preset, changes the system state accordingly
    private void setPreset() {

        // "4/0/18" is kept for closing a lockable closet and for closing a hanger closet. It is
        // also kept for CLOSET_CLOSE_INT on any system that matches none of the checks below.
        String command = "4/0/18"; // default command

        switch (preset) {
            case BEDROOM_INT:
                command = "4/0/9";
                break;
            case LIVING_INT:
                command = "4/0/4";
                break;
            case CLOSET_CLOSE_INT:
                // Lockable closets pick the command from the wall side, matching the titles in
                // onCreate: "4/0/5" opens and the default "4/0/18" closes. Example: wall on the
                // right with CLOSET_CLOSE_INT (left arrow) sends "4/0/5".
                if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    if (SystemInfo.closetWallOnRight(myPhoton, delegate.getDataset(getApplicationContext()))) {
                        command = "4/0/5";
                    }
                } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    command = "4/0/9";
                } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    command = "4/0/22";
                }
                break;
            case CLOSET_INT:
            case CLOSET_OPEN_INT:
                // CLOSET_INT shares this branch, so a plain closet preset sends "4/0/5", the same
                // as opening.
                if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    if (!SystemInfo.closetWallOnRight(myPhoton, delegate.getDataset(getApplicationContext()))) {
                        command = "4/0/5";
                    }
                } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))){
                    command = "4/0/4";
                } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                    command = "4/0/21";
                } else {
                    command = "4/0/5";
                }
                break;
            default:
                // unknown preset, nothing to send
                return;
        }


        // Example: a bedroom preset with lights sends "4/0/9/256".
        if (includeLights.isChecked()) {
            // also set the LEDs to full brightness
            command = command.concat("/256");
        }

        final String argument = command;

        try {
            Async.executeAsync(myPhoton, new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    try {
                        return particleDevice.callFunction("remote", Collections.singletonList(argument));
                    } catch (Exception e) {
                        OriLogger.e(TAG, "setPreset: ", e);
                        return PHOTON_ERROR;
                    }
                }

                @Override
                public void onSuccess(Integer statusCode) {
                    // 0 is success, PHOTON_ERROR comes from the exception caught in callApi, and
                    // any other code is a device error.
                    switch (statusCode) {
                        case 0: // A-ok
                            // The preset number itself becomes the result code, so the caller can
                            // tell which preset was applied.
                            setResult(preset);  // Leave the activity, returning the preset to the caller.
                            finish();
                            break;
                        case PHOTON_ERROR:
                            showDialogMessage(getString(R.string.errorTitle),
                                    getString(R.string.presetConnection));
                            setButtonsClickable(true);
                            break;
                        default:
                            // These codes are treated as a preset that does not fit the connected
                            // system; that dialog finishes the activity when dismissed.
                            if (statusCode == -20 ||
                                    statusCode == -21 ||
                                    statusCode == -22 ||
                                    statusCode == -23 ||
                                    statusCode == -25 ||
                                    statusCode == -26 ||
                                    statusCode == -5) {
                                // User has tried to apply a preset that does not match the system type
                                showDialogMessageAndExit(getString(R.string.errorTitle),
                                        getString(R.string.possibleWrongSystemTypeMessage));
                            } else {
                                // show the matching system error
                                autonomyError(statusCode);
                            }
                            // The buttons are re-enabled even on the exit path, since the activity
                            // only finishes once the dialog is dismissed.
                            setButtonsClickable(true);
                            break;
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    OriLogger.e(TAG, "setPreset: ", e);
                    showDialogMessage(getString(R.string.errorTitle),
                            e.getBestMessage());
                    setButtonsClickable(true);
                }
            });

        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "setPreset: ", e);
            showDialogMessage(getString(R.string.errorTitle),
                    e.getBestMessage());
            setButtonsClickable(true);
        }
    }

    /**
     * Both buttons are toggled together so cancel cannot finish the activity while a command is
     * pending.
     */
    private void setButtonsClickable(boolean clickable) {
        setButton.setClickable(clickable);
        cancelButton.setClickable(clickable);
    }


    /* alert message utilities */
    /***************************/


    // displays an alert error message to the user
    private void showDialogMessage(final String title, final String message) {
        // Posted to the UI thread because callers include device and cloud callbacks. Dismissing
        // the dialog is what restores seekBarEnabled after a failed brightness command.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PresetsActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(dialog -> {
                // enable the seek bars back again
                seekBarEnabled.set(true);
            });
            alertDialog.show();
        });
    }

    /**
     * Same dialog as showDialogMessage, but dismissing it also returns WRONG_SYSTEM_INT to the
     * caller and closes the screen.
     */
    private void showDialogMessageAndExit(final String title, final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PresetsActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(dialog -> {
                // enable the seek bars back again
                seekBarEnabled.set(true);

                // tell the caller we tried to use an incompatible preset
                setResult(WRONG_SYSTEM_INT);
                finish();
            });
            alertDialog.show();
        });
    }

    /**
     * Fallback for codes autonomyError does not list; it uses a fixed English message instead of a
     * string resource.
     */
    private void generalError(int statusCode) {
        showDialogMessage(getString(R.string.unknownSystemErrorTitle),
                "Please make sure you have the latest app version.");
    }

    // lists the error message according to the
    // response coming from the control board
    private void autonomyError(int statusCode) {
        // Maps control-board codes to their message resources; any code without its own case gets
        // the general error dialog.
        switch (statusCode) {
            case -10:
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.presetGeneralError));
                break;
            case -11:
                // system busy
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.presetInUseMessage));
                break;
            case -12:
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.presetBedSpace));
                break;
            case -19:
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.systemNotZeroed));
                break;
            case -25:
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.cloudBedMayRequireUpdate));
                break;
            case -30: // system locked
                showDialogMessage(getString(R.string.errorTitle),
                        getString(R.string.systemLocked));
                break;
            default:
                generalError(statusCode);
                break;
        }
    }
}
