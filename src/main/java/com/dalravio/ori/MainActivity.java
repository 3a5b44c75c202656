/*
 * Runs the main control screen for a device-backed system of bed, living-room and closet presets,
 * lights and a lock. Commands go to the Particle device's "remote" cloud function as
 * slash-separated strings on a background thread through Async.executeAsync. The returned integer
 * sets button images, "sending" and "transforming" labels, the wi-fi icon and error dialogs. A
 * per-device Cognito Sync dataset caches the system type and lock combinations; the type decides
 * which panel and whether the lock button show. Four main-looper handlers run long-press
 * detection, 10-second poll retries and 60-second label timeouts.
 */
package com.dalravio.ori;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;

import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// The main screen of the app: controls the system's presets, lights and lock.
public class MainActivity extends AppCompatActivity {

    /**
     * Log tag, also passed as the caller name to the delegate's dataset sync callback in onStop.
     */
    private static final String TAG = "MainActivity";

    // App version sent along with the message request.
    private static final String ORI_VERSION = "A6";

    // The app-wide delegate.
    private AppDelegate delegate;

    // The Particle device chosen by the user.
    private ParticleDevice myPhoton;

    // A Cognito Sync dataset caching the system type and lock combinations.
    private Dataset dataset;

    // The various system control buttons.
    private ImageView bedroomButton;
    /**
     * Only closetButton and closetOpenButton get touch listeners; the living, bedroom and
     * closet-close images are only sampled by getImageWinner to decide which target a touch on a
     * panel hit.
     */
    private ImageView livingButton;
    private ImageView closetButton;
    private ImageView closetOpenButton;
    private ImageView closetCloseButton;

    // The intensity slider bar, 3 buttons for off, dim, and full lights, and wi-fi image indicator.
    private SeekBar brightnessSlider;
    /**
     * Selection marks the level: the none button is selected whenever the slider is styled, medium
     * above progress 11 and full above 22. Each button's touch listener can also drag the slider.
     */
    private ImageButton noLightButton;
    private ImageButton medLightButton;
    private ImageButton fullLightButton;
    /**
     * Switched to the connected icon after a call that reached the device, and to the off icon on
     * PHOTON_ERROR, a cloud failure or an offline status event.
     */
    private ImageView wifiImage;

    // Labels showing whether a command is being sent or the system is transforming.
    private TextView bedroomActiveLabel;
    /**
     * A label is made visible with the sending text on a press and switched to the transforming
     * text when the device reports motion. The clear methods or the 60-second timeouts hide it
     * again.
     */
    private TextView livingActiveLabel;
    private TextView closetActiveLabel;
    private TextView closetOpenActiveLabel;
    private TextView closetCloseActiveLabel;

    // The presets panel and the closet panel.
    private ConstraintLayout presetsView;
    /**
     * pollType and the result handlers switch between these two panels, setting one VISIBLE and
     * the other GONE; getImageWinner reads closetView's visibility to choose which bitmaps to
     * hit-test.
     */
    private ConstraintLayout closetView;

    // Icons used for the closet motion.
    private ImageView leftArrow;
    /**
     * Their drawables are swapped per system type in pollType, e.g. hanger images for a lockable
     * closet hanger or bed images for a cloud bed.
     */
    private ImageView rightArrow;

    // Icons on the presets panel.
    private ImageView closetIcon;
    /**
     * pollType swaps these between slim and regular drawables depending on
     * SystemInfo.isLockableSlim.
     */
    private ImageView couchIcon;
    private ImageView bedIcon;

    // The lock button which allows the lock combination to be toggled, and longpressible to change the lock.
    private ImageButton lockButton;

    // An indicator of the last button pressed.
    private int pressedInt;

    // Handlers used for handling long-pressing, transformations, polling the type
    // of system and polling lock state.
    private Handler longPressHandler;
    /**
     * The retry paths remove the pending runnable before posting it again, so at most one type
     * poll and one lock poll wait on these handlers.
     */
    private Handler pollingHandler;
    private Runnable longPressRunnable;
    private Runnable pollingRunnable;

    /**
     * transformationHandler holds the 60-second timeouts that hide stale transforming labels;
     * lockHandler holds the 10-second lock poll retries.
     */
    private Handler transformationHandler;
    private Handler lockHandler;

    // An atomic boolean used to differentiate whether time-sensitive button presses like brightness or
    // motor transformations should be allowed.
    private AtomicBoolean seekBarEnabled = new AtomicBoolean(true);

    // An atomic boolean used to indicate whether a long click occurred. This is used to avoid issuing
    // click commands if a long click did occur.
    private AtomicBoolean clickEventStarted = new AtomicBoolean(false);

    // Identifiers of the pressed button.
    private static final int BEDROOM_INT = 3;
    /**
     * A preset id doubles as the result code returned by PresetsActivity, so CLOSET_INT, the
     * smallest at 1, is the lower bound that onActivityResult checks. SETTINGS_INT opens the help
     * screen, and WRONG_SYSTEM_INT is only seen as a result code.
     */
    private static final int LIVING_INT = 2;
    private static final int CLOSET_INT = 1;
    private static final int CLOSET_OPEN_INT = 6;
    private static final int CLOSET_CLOSE_INT = 5;
    private static final int SETTINGS_INT = 4;
    private static final int WRONG_SYSTEM_INT = 7;

    /**
     * Each callApi returns this sentinel when the cloud call throws, so a lost connection reaches
     * onSuccess as this value. The handlers check for it to show the wi-fi-off icon, retry or show
     * a connection message, instead of reading it as a device error code.
     */
    private static final int PHOTON_ERROR = -1000;

    // Request codes for the launched activities.
    private static final int PRESETS_REQUEST = 1;
    /**
     * These codes route onActivityResult. The help screen is started with plain startActivity, so
     * it returns no result.
     */
    private static final int CHANGE_REQUEST = 3;
    private static final int SETTINGS_REQUEST = 2;

    // A flag for indicating that a new activity is being launched.
    private boolean launchingNewActivity = false;

    // A guard against concurrent lock state polls.
    private AtomicBoolean isPollingLockState = new AtomicBoolean(false);

    /**
     * Re-runs pollLockState. The lock retries post it, and every direct poll removes it first.
     */
    private Runnable lockRunnable;

    /**
     * Runs when the stopped screen comes back. It re-registers with the delegate, re-reads the
     * chosen device and refreshes presets, lights and the lock. Unlike onCreate it neither polls
     * the type nor checks for messages.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Back on this screen, so the next onStop counts as leaving the app again. Help returns no
        // result, so onActivityResult alone would leave the flag set.
        launchingNewActivity = false;

        // Get hold of the app controller.
        delegate = AppDelegate.getInstance(getApplicationContext());

        //  Update the main controller to be this activity.
        delegate.setMainController(this);

        // The device can change while another screen is shown, so it is read again rather than
        // kept from onCreate.
        myPhoton = delegate.getPhoton();

        // If there's no Photon available then we can't do anything so exit.
        if (myPhoton == null) {
            // Finishes with RESULT_CANCELED here, while onCreate finishes with RESULT_OK when no
            // device exists.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Make sure we're subscribed in case we just switched devices.
        if (!delegate.isSubscribed()) {
            delegate.subscribeToEvents();
        }

        // Get the state of the presets from the device.
        getSetPresets();

        // Get the brightness level of the lights and style the buttons accordingly.
        getSetBrightnessSlider();

        // Fetched again because the device may have changed; pollLockState and the click handlers
        // read it.
        dataset = delegate.getDataset(getApplicationContext());

        // Removing the pending retry before polling keeps a single retry chain, and pollLockState
        // itself ignores the call while a poll is still running.
        if (SystemInfo.isLockableSystem(myPhoton, dataset)) {
            lockHandler.removeCallbacks(lockRunnable);
            pollLockState();
        }
    }

    /**
     * launchingNewActivity separates leaving the app from opening a child screen, which keeps the
     * delegate and dataset as they are. The pending type and lock retries are cancelled in both
     * cases. The lock poll in onRestart, a returning result or a system type event can restart
     * them.
     */
    @Override
    public void onStop() {
        if (!launchingNewActivity) {
            // Skipped while a child screen opens; otherwise the delegate is torn down and the
            // dataset synchronized with the cloud.
            delegate.deinitializer();
            dataset.synchronize(delegate.generateSyncCallback(TAG, "onStop"));
        }

        // Only a finishing activity detaches from the delegate, so a screen that is only stopped
        // behind a child screen stays registered as main controller.
        if (isFinishing()) {
            delegate.clearMainController();
        }

        // Without this, pending retries would keep polling while the screen is hidden.
        pollingHandler.removeCallbacks(pollingRunnable);

        lockHandler.removeCallbacks(lockRunnable);

        super.onStop();
    }

    /**
     * Sends the task to the background instead of finishing, so this screen survives and comes
     * back through onRestart. onStop still runs and, with no child screen launching, tears down
     * the delegate.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result means the child screen closed, so the next onStop counts as leaving the app
        // again.
        launchingNewActivity = false;

        if (requestCode == PRESETS_REQUEST) {
            // The presets screen returns the preset that was set, or asks for the system type to be checked again.
            if (resultCode >= CLOSET_INT) {
                switch (resultCode) {
                    case CLOSET_INT:
                        Toaster.s(this, "Successfully set closet preset.");
                        break;
                    case LIVING_INT:
                        Toaster.s(this, "Successfully set living room preset.");
                        break;
                    case BEDROOM_INT:
                        Toaster.s(this, "Successfully set bedroom preset.");
                        break;
                    // The side presets share ids 5 and 6 across system types, so the toast wording
                    // comes from checking lockable closet, cloud bed and office in that order.
                    case CLOSET_CLOSE_INT:
                        if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set left closet preset.");
                        } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set bed up lights.");
                        } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set office close preset.");
                        } else {
                            Toaster.s(this, "Successfully set closet close preset.");
                        }
                        break;
                    case CLOSET_OPEN_INT:
                        if (SystemInfo.isLockableCloset(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set right closet preset.");
                        } else if (SystemInfo.isCloudBed(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set bed down lights.");
                        } else if (SystemInfo.isOffice(myPhoton, delegate.getDataset(getApplicationContext()))) {
                            Toaster.s(this, "Successfully set office open preset.");
                        } else {
                            Toaster.s(this, "Successfully set closet open preset.");
                        }
                        break;
                    // The preset screen reported a different system. The panels are flipped at
                    // once, and dropping the cached type and the pending retries makes pollType
                    // ask the device again and restyle from its answer.
                    case WRONG_SYSTEM_INT:
                        if (presetsView.getVisibility() == View.VISIBLE) {
                            presetsView.setVisibility(View.GONE);
                            closetView.setVisibility(View.VISIBLE);
                        } else {
                            presetsView.setVisibility(View.VISIBLE);
                            closetView.setVisibility(View.GONE);
                        }
                        // Dropping the cached type sends pollType down its device query branch.
                        dataset.remove(myPhoton.getID().concat(".type"));
                        pollingHandler.removeCallbacks(pollingRunnable);
                        lockHandler.removeCallbacks(lockRunnable);
                        pollType();
                        break;
                    // Any other id, such as 4 or 8 and above, also re-queries the type but leaves
                    // the panels as they are until pollType's answer arrives.
                    default:
                        dataset.remove(myPhoton.getID().concat(".type"));
                        pollingHandler.removeCallbacks(pollingRunnable);
                        lockHandler.removeCallbacks(lockRunnable);
                        pollType();
                        break;
                }
            } else if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == SETTINGS_REQUEST) {
            // Settings may have picked another device, so the type poll restarts; any other result
            // finishes this screen.
            if (resultCode == RESULT_OK) {
                // Poll the type again since the device may have changed.
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == CHANGE_REQUEST) {
            // RESULT_OK confirms the new combination and RESULT_FIRST_USER finishes this screen as
            // cancelled. RESULT_CANCELED leaves the screen unchanged.
            if (resultCode == RESULT_OK) {
                Toaster.s(this, "Your lock combination has been updated.");
            } else if (resultCode == RESULT_FIRST_USER) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Order matters: the init methods find the views and create the handlers and runnables that
     * later calls and callbacks use. The dataset must be fetched before pollType reads the cached
     * type from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Found before the init methods because the network callbacks started below set its image.
        wifiImage = (ImageView) findViewById(R.id.wifi_image);

        profileButtonInit();
        brightnessSliderInit();
        // presetsInit creates the handlers and runnables, so it must run before pollType or
        // pollLockState post retries.
        presetsInit();

        // Get hold of the app controller.
        delegate = AppDelegate.getInstance(getApplicationContext());

        //  Update the main controller to be this activity.
        delegate.setMainController(this);

        myPhoton = delegate.getPhoton();

        if (myPhoton == null) {
            // Finishing here skips onStop, so the screen detaches itself from the delegate.
            delegate.clearMainController();
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (!delegate.isSubscribed()) {
            delegate.subscribeToEvents();
        }

        // Get the state of the presets from the device.
        getSetPresets();

        // Get the brightness level of the lights and style the buttons accordingly.
        getSetBrightnessSlider();

        // Check if there are any user messages.
        checkForMessages();

        dataset = delegate.getDataset(getApplicationContext());

        // Only onCreate, the result paths and the system type event poll the type. A cached type
        // styles the panels synchronously; otherwise the device is asked.
        pollType();

        if (SystemInfo.isLockableSystem(myPhoton, dataset)) {
            lockHandler.removeCallbacks(lockRunnable);
            pollLockState();
        }
    }

    /**
     * Reads the previous combination first and reads the current one only when that read came from
     * the device, then sets the lock icon. getAndSet claims isPollingLockState so overlapping
     * calls return at once, and every terminal callback releases it. A cached read with nothing
     * stored posts a retry after 10 seconds.
     */
    private void pollLockState() {
        if (myPhoton != null && !isPollingLockState.getAndSet(true)) {
            PreviousLockCombinationInterface interf = new PreviousLockCombinationInterface() {
                @Override
                public void onGetPreviousLockCombinationOnline(Integer previousLockCombination, boolean changed) {
                    // Only a changed live reading of an unset previous combination prompts the
                    // user to set one. Cached readings never show the prompt.
                    if (changed && previousLockCombination.equals(Locker.UNSET_INT)) {
                        // Show dialog asking to set a lock.
                        showYesNoMessage(getString(R.string.lockModeMessageTitle), getString(R.string.lockModeMessageBody), "Yes", "Later");
                    }

                    // The current combination is read only after a live read of the previous one;
                    // a cached previous read stops in the offline callback below.
                    LockCombinationInterface interf = new LockCombinationInterface() {
                        @Override
                        public void onGetLockCombinationOnline(Integer lockCombination, boolean changed) {
                            // Released before the icon update, so a later call can start a new
                            // poll.
                            isPollingLockState.set(false);

                            // A null or unset combination shows the unlocked icon; any other value
                            // counts as locked.
                            if (lockCombination == null || lockCombination.equals(Locker.UNSET_INT)) {
                                lockButton.setImageResource(R.drawable.unlocked);
                            } else {
                                lockButton.setImageResource(R.drawable.locked);
                            }
                        }

                        @Override
                        public void onGetLockCombinationOffline(Integer lockCombination) {
                            // Removing first keeps at most one retry waiting. The flag is still
                            // released below so the retry can claim it.
                            if (lockCombination == null) {
                                // No cached lock combination, so try again later.
                                lockHandler.removeCallbacks(lockRunnable);
                                int pollingDelay = 10000;
                                lockHandler.postDelayed(lockRunnable, pollingDelay);
                            } else {
                                if (lockCombination.equals(Locker.UNSET_INT)) {
                                    lockButton.setImageResource(R.drawable.unlocked);
                                } else {
                                    lockButton.setImageResource(R.drawable.locked);
                                }
                            }

                            isPollingLockState.set(false);
                        }
                    };

                    // The outer poll keeps isPollingLockState set until this nested read answers.
                    Locker.getLockCombination(myPhoton, dataset, interf);
                }

                @Override
                public void onGetPreviousLockCombinationOffline(Integer previousLockCombination) {
                    // Only a missing cached value schedules a retry; a cached previous combination
                    // ends the poll without changing the icon.
                    if (previousLockCombination == null) {
                        lockHandler.removeCallbacks(lockRunnable);
                        int pollingDelay = 10000;
                        lockHandler.postDelayed(lockRunnable, pollingDelay);
                    }

                    isPollingLockState.set(false);
                }
            };

            Locker.getPreviousLockCombination(myPhoton, dataset, interf);
        }
    }

    /**
     * Picks the panel layout from the system type. A type cached in the dataset styles the views
     * right away. Otherwise the device is asked, and a non-negative answer is cached as text and
     * styles the views on the UI thread. PHOTON_ERROR or a cloud failure retries after 10 seconds;
     * any other negative answer stops without a retry.
     */
    private void pollType() {
        if (myPhoton != null) {
            // Keys are the device ID plus a suffix, e.g. an ID of abc gives abc.type. The lock
            // keys use .lc and .plc the same way.
            String typeKey = myPhoton.getID().concat(".type");
            String storedType = dataset.get(typeKey);

            // An empty string is treated the same as a missing entry.
            if (storedType == null || storedType.isEmpty()) {
                try {
                    Async.ApiWork<ParticleDevice, Integer> remotePolling = new Async.ApiWork<ParticleDevice, Integer>() {
                        @Override
                        public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                            // Any exception inside the call is logged and leaves this sentinel, so
                            // the outcome reaches onSuccess instead of onFailure.
                            int result = PHOTON_ERROR;

                            try {
                                List<String> doorCommand = Collections.singletonList("1/0/1");
                                result = particleDevice.callFunction("remote", doorCommand);
                            } catch (ParticleDevice.FunctionDoesNotExistException functionDoesNotExistException) {
                                Log.e(TAG, "pollType: ", functionDoesNotExistException);
                            } catch (Exception e) {
                                Log.e(TAG, "pollType: ", e);
                            }

                            return result;
                        }

                        @Override
                        public void onSuccess(Integer result) {
                            // Non-negative answers are cached as the type. Negative ones are
                            // device errors or PHOTON_ERROR.
                            if (result >= 0) {
                                // Cached as the decimal text of the answer, e.g. 2 becomes "2",
                                // before the SystemInfo checks below run on the same dataset.
                                dataset.put(myPhoton.getID().concat(".type"), result.toString());

                                // Checks run in the order closet, lockable closet, hanger, office,
                                // cloud bed and slim, and the first match wins. Unlike the cached
                                // branch, each lockable match here also restarts lock polling.
                                Runnable runnable = () -> {
                                    if (SystemInfo.isCloset(myPhoton, dataset)) {
                                        // The closet system only displays left and right.
                                        presetsView.setVisibility(View.GONE);
                                        closetView.setVisibility(View.VISIBLE);
                                        leftArrow.setImageResource(R.drawable.closet_close);
                                        rightArrow.setImageResource(R.drawable.closet_open);
                                        lockButton.setVisibility(View.GONE);
                                    } else if (SystemInfo.isLockableCloset(myPhoton, dataset)) {
                                        presetsView.setVisibility(View.GONE);
                                        closetView.setVisibility(View.VISIBLE);
                                        leftArrow.setImageResource(R.drawable.left_arrow);
                                        rightArrow.setImageResource(R.drawable.right_arrow);
                                        lockButton.setVisibility(View.VISIBLE);
                                        lockHandler.removeCallbacks(lockRunnable);
                                        pollLockState();
                                    } else if (SystemInfo.isLockableClosetHanger(myPhoton, dataset)) {
                                        presetsView.setVisibility(View.GONE);
                                        closetView.setVisibility(View.VISIBLE);
                                        leftArrow.setImageResource(R.drawable.hanger_close);
                                        rightArrow.setImageResource(R.drawable.hanger_open);
                                        lockButton.setVisibility(View.VISIBLE);
                                        lockHandler.removeCallbacks(lockRunnable);
                                        pollLockState();
                                    } else if (SystemInfo.isOffice(myPhoton, dataset)) {
                                        presetsView.setVisibility(View.GONE);
                                        closetView.setVisibility(View.VISIBLE);
                                        leftArrow.setImageResource(R.drawable.office_close);
                                        rightArrow.setImageResource(R.drawable.office_open);
                                        lockButton.setVisibility(View.VISIBLE);
                                        lockHandler.removeCallbacks(lockRunnable);
                                        pollLockState();
                                    } else if (SystemInfo.isCloudBed(myPhoton, dataset)) {
                                        presetsView.setVisibility(View.GONE);
                                        closetView.setVisibility(View.VISIBLE);
                                        leftArrow.setImageResource(R.drawable.bed_up);
                                        rightArrow.setImageResource(R.drawable.bed_down);
                                        lockButton.setVisibility(View.VISIBLE);
                                        lockHandler.removeCallbacks(lockRunnable);
                                        pollLockState();
                                    } else {
                                        presetsView.setVisibility(View.VISIBLE);
                                        closetView.setVisibility(View.GONE);
                                        leftArrow.setImageResource(R.drawable.closet_close);
                                        rightArrow.setImageResource(R.drawable.closet_open);

                                        if (SystemInfo.isLockableSlim(myPhoton, dataset)) {
                                            closetIcon.setImageResource(R.drawable.slim_closet);
                                            couchIcon.setImageResource(R.drawable.slim_couch);
                                            bedIcon.setImageResource(R.drawable.slim_bed);
                                            lockButton.setVisibility(View.VISIBLE);
                                            lockHandler.removeCallbacks(lockRunnable);
                                            pollLockState();
                                        } else {
                                            closetIcon.setImageResource(R.drawable.closet_icon);
                                            couchIcon.setImageResource(R.drawable.couch_icon);
                                            bedIcon.setImageResource(R.drawable.bed_icon);
                                            lockButton.setVisibility(View.GONE);
                                        }
                                    }
                                };

                                runOnUiThread(runnable);
                            } else if (result == PHOTON_ERROR) {
                                    pollingHandler.removeCallbacks(pollingRunnable);
                                    int pollingDelay = 10000;
                                    pollingHandler.postDelayed(pollingRunnable, pollingDelay);
                            }
                        }

                        @Override
                        public void onFailure(ParticleCloudException e) {
                            Log.e(TAG, "pollType: ", e);
                            pollingHandler.removeCallbacks(pollingRunnable);
                            int pollingDelay = 10000;
                            pollingHandler.postDelayed(pollingRunnable, pollingDelay);

                        }
                    };

                    Async.executeAsync(myPhoton, remotePolling);
                } catch (ParticleCloudException e) {
                    Log.e(TAG, "pollType: ", e);
                    pollingHandler.removeCallbacks(pollingRunnable);
                    int pollingDelay = 10000;
                    pollingHandler.postDelayed(pollingRunnable, pollingDelay);
                }
            } else {
                // The type is cached, so style the panels right away.
                if (SystemInfo.isCloset(myPhoton, dataset)) {
                    presetsView.setVisibility(View.GONE);
                    closetView.setVisibility(View.VISIBLE);
                    leftArrow.setImageResource(R.drawable.closet_close);
                    rightArrow.setImageResource(R.drawable.closet_open);
                    lockButton.setVisibility(View.GONE);
                } else if (SystemInfo.isLockableCloset(myPhoton, dataset)) {
                    // No lock poll starts from this branch. onCreate, onRestart and the system
                    // type event start one themselves for lockable systems.
                    presetsView.setVisibility(View.GONE);
                    closetView.setVisibility(View.VISIBLE);
                    leftArrow.setImageResource(R.drawable.left_arrow);
                    rightArrow.setImageResource(R.drawable.right_arrow);
                    lockButton.setVisibility(View.VISIBLE);
                } else if (SystemInfo.isLockableClosetHanger(myPhoton, dataset)) {
                    presetsView.setVisibility(View.GONE);
                    closetView.setVisibility(View.VISIBLE);
                    leftArrow.setImageResource(R.drawable.hanger_close);
                    rightArrow.setImageResource(R.drawable.hanger_open);
                    lockButton.setVisibility(View.VISIBLE);
                } else if (SystemInfo.isOffice(myPhoton, dataset)) {
                    presetsView.setVisibility(View.GONE);
                    closetView.setVisibility(View.VISIBLE);
                    leftArrow.setImageResource(R.drawable.office_close);
                    rightArrow.setImageResource(R.drawable.office_open);
                    lockButton.setVisibility(View.VISIBLE);
                } else if (SystemInfo.isCloudBed(myPhoton, dataset)) {
                    presetsView.setVisibility(View.GONE);
                    closetView.setVisibility(View.VISIBLE);
                    leftArrow.setImageResource(R.drawable.bed_up);
                    rightArrow.setImageResource(R.drawable.bed_down);
                    lockButton.setVisibility(View.VISIBLE);
                } else {
                    presetsView.setVisibility(View.VISIBLE);
                    closetView.setVisibility(View.GONE);
                    leftArrow.setImageResource(R.drawable.closet_close);
                    rightArrow.setImageResource(R.drawable.closet_open);

                    if (SystemInfo.isLockableSlim(myPhoton, dataset)) {
                        closetIcon.setImageResource(R.drawable.slim_closet);
                        couchIcon.setImageResource(R.drawable.slim_couch);
                        bedIcon.setImageResource(R.drawable.slim_bed);
                        lockButton.setVisibility(View.VISIBLE);
                    } else {
                        closetIcon.setImageResource(R.drawable.closet_icon);
                        couchIcon.setImageResource(R.drawable.couch_icon);
                        bedIcon.setImageResource(R.drawable.bed_icon);
                        lockButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Asks a Lambda function for a message for this user and app version and shows it. The
     * delegate supplies the user ID and invoker factory, and the call runs in an AsyncTask off the
     * main thread. A dialog appears only when both title and message are non-empty. The logout
     * flag picks the dialog that signs the user out on dismiss.
     */
    private void checkForMessages() {
        LambdaCaller caller = new LambdaCaller() {
            @Override
            public void callLambda(String userID, LambdaInvokerFactory factory) {
                // LambdaInvokerFactory builds a proxy whose messageHandler call invokes the remote
                // function and maps its reply to MessageResponse.
                final MessageInterface interf = factory.build(MessageInterface.class);
                MessageRequest messageRequest = new MessageRequest(userID, ORI_VERSION);

                // AsyncTask keeps the network call off the main thread, and onPostExecute then
                // runs on the main thread, so the dialogs can be built there.
                new AsyncTask<MessageRequest, Void, MessageResponse>() {
                    @Override
                    protected MessageResponse doInBackground(MessageRequest... params) {
                        // Stays null when the call throws, which onPostExecute treats as no
                        // message.
                        MessageResponse response = null;
                        try {
                            response = interf.messageHandler(params[0]);
                        } catch (LambdaFunctionException lfe) {
                            Log.e(TAG, "main lambda function exception: ", lfe);
                        } catch (Exception e) {
                            Log.e(TAG, "main function exception: ", e);
                        }

                        return response;
                    }

                    @Override
                    protected void onPostExecute(MessageResponse response) {
                        if (response == null) {
                            return;
                        }

                        String title = response.getTitle();
                        String message = response.getMessage();

                        // A missing or empty title or message also means there is nothing to show.
                        if (title == null || message == null) {
                            return;
                        } else if (title.isEmpty() || message.isEmpty()) {
                            return;
                        }

                        // A set logout flag shows the dialog that logs the user out and clears
                        // preferences on dismiss.
                        if (response.getLogout()) {
                            showDialogMessageAndLogout(title, message);
                        } else {
                            showDialogMessage(title, message);
                        }
                    }
                }.execute(messageRequest);
            }

            @Override
            public void failure(Exception e) {
                Log.e(TAG, "checkForMessages: ", e);
            }
        };

        delegate.callLambdaFunction(getApplicationContext(), caller);
    }

    /**
     * Sets up the slider and the three level buttons. Progress values used here run 0 to 25 and
     * are sent multiplied by 10, so the device receives 0 to 250. seekBarEnabled gates one command
     * at a time. Releasing the slider or a level button closes it. Only a successful light change
     * or the dismissal of an error dialog opens it again.
     */
    private void brightnessSliderInit() {
        brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for programmatic changes too, so every setProgress call restyles the
                // buttons.
                styleBrightnessSlider();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the released position scaled by 10, e.g. progress 12 sends 120.
                adjustLED(seekBar.getProgress() * 10);
            }
        });

        // Block the slider while a preset is pressed, and until the previous light command has finished.
        brightnessSlider.setOnTouchListener((v, event) -> {
            // Returning true swallows the event so the slider does not move; launchingNewActivity
            // also blocks input while a child screen opens.
            if (closetButton.isPressed() || closetOpenButton.isPressed() || launchingNewActivity) {
                return true;
            }

            // getAndSet both tests and closes the gate. With the gate open, the release returns
            // false so the slider handles it and sends the command, and later touches are
            // swallowed until the gate reopens. With the gate closed, the release is swallowed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return !seekBarEnabled.getAndSet(false);
            }

            // Down and move events pass only while the gate is open.
            return !seekBarEnabled.get();
        });

        noLightButton = (ImageButton) findViewById(R.id.noLightButton);
        medLightButton = (ImageButton) findViewById(R.id.medLightButton);
        fullLightButton = (ImageButton) findViewById(R.id.fullLightButton);

        // Pressing snaps the slider to 0. While the press was accepted, dragging past the button's
        // right edge moves the slider. The release commits the level like a slider release.
        // operate records whether the press found the gate open.
        noLightButton.setOnTouchListener(new View.OnTouchListener() {
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (closetButton.isPressed() || closetOpenButton.isPressed()) {
                    return true;
                }

                // Returning true on an accepted press makes this view the target of the rest of
                // the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(0);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // getX is relative to the button, so beyond its width the finger has left it.
                    // The raw screen X is then scaled onto the 0 to 25 range, e.g. rawX 540 on a
                    // 1080-pixel slider gives 12.5, truncated to 12.
                    if (event.getX() > noLightButton.getWidth()) {
                        int seekBarRange = 25;
                        float touchRatio = (event.getRawX() / brightnessSlider.getWidth()) * seekBarRange;
                        adjustAndStyleBrightnessSlider((int) touchRatio);
                    } else {
                        adjustAndStyleBrightnessSlider(0);
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_UP) {
                    // Re-applying the current progress runs the snapping, then the gate closes
                    // until adjustLED reports back.
                    adjustAndStyleBrightnessSlider(brightnessSlider.getProgress());
                    seekBarEnabled.set(false);
                    adjustLED(brightnessSlider.getProgress() * 10);
                }

                return false;
            }
        });

        // Same pattern around level 12, except that dragging off either side of the button moves
        // the slider.
        medLightButton.setOnTouchListener(new View.OnTouchListener() {
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (closetButton.isPressed() || closetOpenButton.isPressed()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(12);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    if (x > medLightButton.getWidth() || x < 0) {
                        int seekBarRange = 25;
                        float touchRatio = (event.getRawX() / brightnessSlider.getWidth()) * seekBarRange;
                        adjustAndStyleBrightnessSlider((int) touchRatio);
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

        // Same pattern around level 25, except that only dragging to the left of the button moves
        // the slider.
        fullLightButton.setOnTouchListener(new View.OnTouchListener() {
            boolean operate = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (closetButton.isPressed() || closetOpenButton.isPressed()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (seekBarEnabled.get()) {
                        operate = true;
                        adjustAndStyleBrightnessSlider(25);
                        return true;
                    } else {
                        operate = false;
                    }
                } else if (operate && event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    if (x < 0) {
                        int seekBarRange = 25;
                        float touchRatio = (event.getRawX() / brightnessSlider.getWidth()) * seekBarRange;
                        adjustAndStyleBrightnessSlider((int) touchRatio);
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

    // Get the state of the lights on the device.
    private void getSetBrightnessSlider() {
        // Sends the read command and maps a non-negative answer through updateLEDSlider. Any
        // negative answer zeroes the slider and buttons. Only PHOTON_ERROR or a cloud failure
        // shows the wi-fi-off icon, so device error codes still count as connected.
        try {
            Async.ApiWork<ParticleDevice, Integer> getLight = new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    int result = PHOTON_ERROR;

                    try {
                        List<String> args = Collections.singletonList("5/2/");
                        result = particleDevice.callFunction("remote", args);
                    } catch (Exception e) {
                        Log.e(TAG, "getSetBrightnessSlider: ", e);
                    }

                    return result;
                }

                @Override
                public void onSuccess(Integer result) {
                    // A non-negative answer is a raw level, e.g. 120 becomes progress 12.
                    if (result >= 0) {
                        updateLEDSlider(result);
                    } else {
                        brightnessSlider.setProgress(0);
                        turnOffBrightnessButtons();
                    }

                    if (result == PHOTON_ERROR) {
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                    } else {
                        wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    Log.e(TAG, "getSetBrightnessSlider: ", e);
                    brightnessSlider.setProgress(0);
                    turnOffBrightnessButtons();
                    wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);

                }
            };

            Async.executeAsync(myPhoton, getLight);
        } catch (ParticleCloudException e) {
            Log.e(TAG, "getSetBrightnessSlider: ", e);
            brightnessSlider.setProgress(0);
            turnOffBrightnessButtons();
            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
        }
    }

    /**
     * Styling after setting lets the snapping in styleBrightnessSlider correct the new value.
     */
    private void adjustAndStyleBrightnessSlider(int newProgress) {
        brightnessSlider.setProgress(newProgress);
        styleBrightnessSlider();
    }

    /**
     * Reads the progress once, then snaps and selects from that reading. Below 3 snaps to 0 with
     * only none selected; 12 to 22 also selects medium; above 22 selects all three and snaps to
     * 25. E.g. 24 sets 25, and that setProgress calls back into this method, which then settles
     * because 25 stays 25.
     */
    private void styleBrightnessSlider() {
        turnOffBrightnessButtons();
        int currentProgress = brightnessSlider.getProgress();

        noLightButton.setSelected(true);

        // Snap low values to off and high values to full.
        if (currentProgress < 3) {
            brightnessSlider.setProgress(0);
        }

        if (currentProgress > 11) {
            medLightButton.setSelected(true);
        }

        if (currentProgress > 22) {
            fullLightButton.setSelected(true);
            int maxRange = 25;
            brightnessSlider.setProgress(maxRange);
        }
    }

    private void turnOffBrightnessButtons() {
        noLightButton.setSelected(false);
        medLightButton.setSelected(false);
        fullLightButton.setSelected(false);
    }

    /**
     * Undoes the slider after a failed light change and shows the lights error; dismissing that
     * dialog reopens the slider gate.
     */
    private void retractBrightnessSlider() {
        brightnessSlider.setProgress(0);
        turnOffBrightnessButtons();
        showDialogMessage(getString(R.string.errorTitle), getString(R.string.lightsErrorMessage));
    }

    /**
     * Sends a set-level command built from the brightness, e.g. 120 gives "5/1/120/". A
     * non-negative answer reopens the slider gate. -30 zeroes the slider and shows the locked
     * message. Any other negative answer or a cloud failure retracts the slider with the lights
     * error. Dismissing that dialog reopens the gate.
     */
    private void adjustLED(int brightness) {
        final String input = "5/1/" + String.valueOf(brightness) + "/";

        try {
            Async.ApiWork<ParticleDevice, Integer> lightChange = new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    int result = PHOTON_ERROR;

                    try {
                        List<String> args = Collections.singletonList(input);
                        result = particleDevice.callFunction("remote", args);
                    } catch (Exception e) {
                        Log.e(TAG, "adjustLED: ", e);
                    }

                    return result;
                }

                @Override
                public void onSuccess(Integer result) {
                    // PHOTON_ERROR takes the retract path too and also switches the wi-fi icon off
                    // below.
                    if (result < 0) {
                        if (result == -30) {
                            brightnessSlider.setProgress(0);
                            turnOffBrightnessButtons();
                            showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                        } else {
                            retractBrightnessSlider();
                        }

                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        }
                    } else {
                        seekBarEnabled.set(true);
                        wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);
                    }

                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    Log.e(TAG, "adjustLED: ", e);
                    retractBrightnessSlider();
                    wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                }
            };

            Async.executeAsync(myPhoton, lightChange);
        } catch (ParticleCloudException e) {
            Log.e(TAG, "adjustLED: ", e);
            retractBrightnessSlider();
            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
        }
    }

    /**
     * Finds the preset and closet views, wires the lock button and creates the handlers and
     * runnables. It then clears the preset styling and installs the two panel touch listeners.
     * onCreate calls it before any poll so the handlers already exist.
     */
    private void presetsInit() {
        bedroomButton = (ImageView) findViewById(R.id.bedroomButton);
        livingButton = (ImageView) findViewById(R.id.livingButton);
        closetButton = (ImageView) findViewById(R.id.closetButton);
        closetOpenButton = (ImageView) findViewById(R.id.bottomClosetButton);
        closetCloseButton = (ImageView) findViewById(R.id.topClosetButton);

        bedroomActiveLabel = (TextView) findViewById(R.id.bedroomActiveLabel);
        livingActiveLabel = (TextView) findViewById(R.id.livingActiveLabel);
        closetActiveLabel = (TextView) findViewById(R.id.closetActiveLabel);
        closetOpenActiveLabel = (TextView) findViewById(R.id.closetOpenActiveLabel);
        closetCloseActiveLabel = (TextView) findViewById(R.id.closetCloseActiveLabel);

        presetsView = (ConstraintLayout) findViewById(R.id.preset_layout);
        closetView = (ConstraintLayout) findViewById(R.id.closet_layout);
        leftArrow = (ImageView) findViewById(R.id.closeIcon);
        rightArrow = (ImageView) findViewById(R.id.openIcon);

        closetIcon = (ImageView) findViewById(R.id.closetIcon);
        couchIcon = (ImageView) findViewById(R.id.livingIcon);
        bedIcon = (ImageView) findViewById(R.id.bedIcon);

        lockButton = (ImageButton) findViewById(R.id.lockButton);
        // The cached current combination decides the action: empty or unset means a lock attempt,
        // anything else an unlock. The button stays disabled until the device answers, so further
        // taps are ignored meanwhile.
        lockButton.setOnClickListener(view -> {
            lockButton.setEnabled(false);

            String lockCombinationKey = myPhoton.getID().concat(".lc");
            String lockCombination = dataset.get(lockCombinationKey);

            if (lockCombination == null || lockCombination.isEmpty() || lockCombination.equals(Locker.UNSET)) {
                String previousLockCombinationKey = myPhoton.getID().concat(".plc");
                String previousLockCombination = dataset.get(previousLockCombinationKey);

                // When there is no usable previous combination either, nothing is sent and the
                // user is asked to set one.
                if (previousLockCombination == null || previousLockCombination.isEmpty() || previousLockCombination.equals(Locker.UNSET)) {
                    // Re-enabled at once because no command is pending.
                    lockButton.setEnabled(true);
                    showYesNoMessage(getString(R.string.lockModeMessageTitle), getString(R.string.lockModePressedMessage), "Yes", "No");
                } else {
                    Locker.triggerLock(myPhoton, commandResult -> {
                        lockButton.setEnabled(true);

                        if (commandResult == null) {
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), getString(R.string.unexpectedErrorMessage));
                            return;
                        }

                        // Lock results: non-negative shows locked, -1 an unexpected error, -33 the
                        // in-use message and -32 the set-a-combination prompt. -30 shows locked
                        // and re-polls, and any other value re-polls to resync the icon.
                        if (commandResult >= 0) {
                            lockButton.setImageResource(R.drawable.locked);
                        } else if (commandResult == -1) {
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), getString(R.string.unexpectedErrorMessage));
                        } else if (commandResult == -33) {
                            showDialogMessage(getString(R.string.errorTitle), "Unable to lock system while it is in use.");
                        } else if (commandResult == -32) {
                            showYesNoMessage(getString(R.string.lockModeMessageTitle), getString(R.string.lockModePressedMessage), "Yes", "No");
                        } else if (commandResult == -30) {
                            lockButton.setImageResource(R.drawable.locked);
                            lockHandler.removeCallbacks(lockRunnable);
                            pollLockState();
                        } else {
                            lockHandler.removeCallbacks(lockRunnable);
                            pollLockState();
                        }
                    });
                }
            } else {
                // Unlock results: non-negative shows unlocked, -1 an unexpected error, and -31
                // shows unlocked and re-polls. PHOTON_ERROR gives a connection message, and any
                // other value re-polls.
                Locker.triggerUnlock(myPhoton, commandResult -> {
                    lockButton.setEnabled(true);

                    if (commandResult == null) {
                        showDialogMessage(getString(R.string.unexpectedErrorTitle), getString(R.string.unexpectedErrorMessage));
                        return;
                    }

                    if (commandResult >= 0) {
                        lockButton.setImageResource(R.drawable.unlocked);
                    } else if (commandResult == -1) {
                        showDialogMessage(getString(R.string.unexpectedErrorTitle), getString(R.string.unexpectedErrorMessage));
                    } else if (commandResult == -31) {
                        lockButton.setImageResource(R.drawable.unlocked);
                        lockHandler.removeCallbacks(lockRunnable);
                        pollLockState();
                    } else if (commandResult == PHOTON_ERROR) {
                        showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to unlock system. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support.");
                    } else {
                        lockHandler.removeCallbacks(lockRunnable);
                        pollLockState();
                    }
                });
            }
        });

        // Returning true consumes the long press so the click handler does not also fire. The flag
        // keeps onStop from tearing down the delegate while ChangeLock is open.
        lockButton.setOnLongClickListener(view -> {
            Intent intent = new Intent(this, ChangeLock.class);
            launchingNewActivity = true;
            startActivityForResult(intent, CHANGE_REQUEST);
            return true;
        });

        // Create the long button handler and other handlers used in this activity.
        longPressHandler = new Handler(Looper.getMainLooper());

        pollingHandler =  new Handler(Looper.getMainLooper());
        transformationHandler = new Handler(Looper.getMainLooper());
        lockHandler = new Handler(Looper.getMainLooper());

        // A long press opens the help screen or the preset editor for the pressed button.
        longPressRunnable = () -> {
            // getAndSet claims the gesture: if the release already claimed it, nothing opens;
            // otherwise the later release finds it claimed and sends no command. PresetsActivity
            // receives the current slider level and the pressed id.
            if (!clickEventStarted.getAndSet(true)) {
                if (pressedInt == SETTINGS_INT) {
                    Intent intent = new Intent(this, HelpActivity.class);
                    launchingNewActivity = true;
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, PresetsActivity.class);
                    intent.putExtra(getString(R.string.brightnessIntent), brightnessSlider.getProgress());
                    intent.putExtra(getString(R.string.titleIntent), pressedInt);
                    launchingNewActivity = true;
                    startActivityForResult(intent, PRESETS_REQUEST);
                }
            }
        };

        // Runnables used to retry polling the system type and the lock state.
        pollingRunnable = this::pollType;
        lockRunnable = this::pollLockState;

        // Each 60-second timeout clears its preset only if the label is still showing, so after a
        // stop event has already cleared it the timeout does nothing.
        closetRunnable = () -> {
            if (closetActiveLabel.getVisibility() == View.VISIBLE) {
                closetClear();
            }
        };

        livingRunnable = () -> {
            if (livingActiveLabel.getVisibility() == View.VISIBLE) {
                livingClear();
            }
        };

        bedroomRunnable = () -> {
            if (bedroomActiveLabel.getVisibility() == View.VISIBLE) {
                bedroomClear();
            }
        };

        // Starts with every preset off and no label showing.
        clearPresetStyling();

        // Touch handler for the presets panel buttons.
        closetButton.setOnTouchListener((v, ev) -> {
            // While any light control is pressed or a light command is pending, preset touches are
            // swallowed, so motion and light commands are not sent together.
            if ((brightnessSlider.isPressed() || noLightButton.isPressed() || medLightButton.isPressed() || fullLightButton.isPressed())
                    || !seekBarEnabled.get()) {
                return true;
            }

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Find the pressed button and start the long-press timer.
                pressedInt = getImageWinner(v, ev);
                int longPressDelay = 1250;
                longPressHandler.postDelayed(longPressRunnable, longPressDelay);
                // The flag is reset after posting, which still happens before the runnable because
                // both run on the main thread.
                clickEventStarted.set(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A release before 1250 ms claims the gesture first, cancels the long press and
                // sends the command for the hit target. A release after the long press finds the
                // flag set and does nothing.
                if (!clickEventStarted.getAndSet(true)) {
                    longPressHandler.removeCallbacks(longPressRunnable);

                    // A tap on the presets closet button and a tap on the closet panel's open side
                    // both go to closetPressed, e.g. an opaque closet pixel gives 1.
                    switch (pressedInt) {
                        case CLOSET_INT:
                            closetPressed();
                            break;
                        case CLOSET_OPEN_INT:
                            closetPressed();
                            break;
                        case CLOSET_CLOSE_INT:
                            closetClosePressed();
                            break;
                        case LIVING_INT:
                            livingPressed();
                            break;
                        case BEDROOM_INT:
                            bedroomPressed();
                            break;
                        case SETTINGS_INT:
                            Intent intent = new Intent(this, HelpActivity.class);
                            launchingNewActivity = true;
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }

            return false;
        });

        // Touch handler for the closet panel buttons.
        closetOpenButton.setOnTouchListener((v, ev) -> {
            // Mirrors the presets listener. When the closet panel is visible, getImageWinner
            // returns only 5 or 6, so the two side actions are what this switch reaches then.
            if ((brightnessSlider.isPressed() || noLightButton.isPressed() || medLightButton.isPressed() || fullLightButton.isPressed())
                    || !seekBarEnabled.get()) {
                return true;
            }

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Find the pressed button and start the long-press timer.
                pressedInt = getImageWinner(v, ev);
                int longPressDelay = 1250;
                longPressHandler.postDelayed(longPressRunnable, longPressDelay);
                clickEventStarted.set(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (!clickEventStarted.getAndSet(true)) {
                    longPressHandler.removeCallbacks(longPressRunnable);

                    switch (pressedInt) {
                        case CLOSET_INT:
                            closetPressed();
                            break;
                        case CLOSET_OPEN_INT:
                            closetPressed();
                            break;
                        case CLOSET_CLOSE_INT:
                            closetClosePressed();
                            break;
                        case LIVING_INT:
                            livingPressed();
                            break;
                        case BEDROOM_INT:
                            bedroomPressed();
                            break;
                        case SETTINGS_INT:
                            Intent intent = new Intent(this, HelpActivity.class);
                            launchingNewActivity = true;
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }

            return false;
        });
    }

    // Picks the button under the touch by checking which button image is opaque at that point.
    private int getImageWinner(View v, MotionEvent event) {
        // Turns the touch into fractions of the view, then scales them onto each bitmap, e.g. a
        // touch at 300,150 on a 600 by 300 view samples pixel 50,25 of a 100 by 50 bitmap.
        float x = event.getX() / v.getWidth();
        float y = event.getY() / v.getHeight();

        // On the closet panel only the close image is sampled: an opaque pixel means close,
        // anything else open.
        if (closetView.getVisibility() == View.VISIBLE) {
            BitmapDrawable d = (BitmapDrawable) closetCloseButton.getDrawable();
            Bitmap b = d.getBitmap();

            int pixel = b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()));

            if (pixel != Color.TRANSPARENT) {
                return CLOSET_CLOSE_INT;
            } else {
                return CLOSET_OPEN_INT;
            }
        } else {
            // Closet Button
            BitmapDrawable d = (BitmapDrawable) closetButton.getDrawable();
            Bitmap b = d.getBitmap();

            // Images are tested in the order closet, living room, bedroom, and the first opaque
            // one wins. A touch that is transparent in all three counts as the help button.
            int pixel = b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));

            if (pixel != Color.TRANSPARENT) {
                return CLOSET_INT;
            }

            // Living Room Button
            d = (BitmapDrawable) livingButton.getDrawable();
            b = d.getBitmap();

            pixel = b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));

            if (pixel != Color.TRANSPARENT) {
                return LIVING_INT;
            }

            // Bedroom Button
            d = (BitmapDrawable) bedroomButton.getDrawable();
            b = d.getBitmap();

            pixel = b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()));

            if (pixel != Color.TRANSPARENT) {
                return BEDROOM_INT;
            } else {
                return SETTINGS_INT;
            }
        }
    }

    /**
     * Sends two independent reads, one for the bed position and one for the preset state, and
     * styles from each answer as it arrives. Bed: 2 lights the bedroom button, 3 or 4 show it
     * transforming, and 0 or any other non-negative value clears it. Preset: 1 and 3 show couch
     * and closet reached, 2 and 4 show them transforming, other values clear both.
     */
    private void getSetPresets() {
        try {
            // Poll the bed position.
            Async.ApiWork<ParticleDevice, Integer> pollLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    int result = PHOTON_ERROR;

                    try {
                        List<String> args = Collections.singletonList("1/0/2");
                        result = particleDevice.callFunction("remote", args);
                    } catch (Exception e) {
                        Log.e(TAG, "getSetPresets: ", e);
                    }

                    return result;
                }

                @Override
                public void onSuccess(Integer result) {
                    // Any non-negative answer shows the device as reached before styling.
                    if (result >= 0) {
                        wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);

                        switch (result) {
                            case 0:
                                bedStop("middle");
                                break;
                            case 2:
                                bedStop("out");
                                break;
                            case 3:
                            case 4:
                                bedTransforming("");
                                break;
                            default:
                                bedStop("in");
                                break;
                        }
                    } else if (result == PHOTON_ERROR) {
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    Log.e(TAG, "getSetPresets: ", e);
                    wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);

                }
            };
            Async.executeAsync(myPhoton, pollLambda);
        } catch (ParticleCloudException e) {
            Log.e(TAG, "getSetPresets: ", e);
            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
        }

        // A failure of the first read does not stop this second one; each read has its own error
        // handling.
        try {
            // Poll the preset state.
            Async.ApiWork<ParticleDevice, Integer> pollLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                    int result = PHOTON_ERROR;

                    try {
                        List<String> args = Collections.singletonList("1/0/3");
                        result = particleDevice.callFunction("remote", args);
                    } catch (Exception e) {
                        Log.e(TAG, "getSetPresets: ", e);
                    }

                    return result;
                }

                @Override
                public void onSuccess(Integer result) {
                    if (result >= 0) {
                        wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);

                        switch (result) {
                            case 1:
                                presetStop("couch");
                                break;
                            case 2:
                                presetTransforming("couch");
                                break;
                            case 3:
                                presetStop("closet");
                                break;
                            case 4:
                                presetTransforming("closet");
                                break;
                            default:
                                presetStop("");
                                break;
                        }

                    } else if (result == PHOTON_ERROR) {
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    Log.e(TAG, "getSetPresets: ", e);
                    wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                }
            };

            Async.executeAsync(myPhoton, pollLambda);
        } catch (ParticleCloudException e) {
            Log.e(TAG, "getSetPresets: ", e);
            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
        }
    }

    /**
     * Hides every label, cancels the three timeouts and sets every button image to off.
     */
    private void clearPresetStyling() {
        bedroomActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(bedroomRunnable);
        livingActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(livingRunnable);
        closetActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(closetRunnable);
        closetOpenActiveLabel.setVisibility(View.INVISIBLE);
        closetCloseActiveLabel.setVisibility(View.INVISIBLE);

        bedroomButton.setImageResource(R.drawable.btn_bedroom_off);
        livingButton.setImageResource(R.drawable.btn_living_off);
        closetButton.setImageResource(R.drawable.btn_closet_off);
        closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
        closetCloseButton.setImageResource(R.drawable.top_closet_off);
    }

    /**
     * Settings returns through onActivityResult, where RESULT_OK restarts the type poll and any
     * other result finishes this screen.
     */
    private void profileButtonInit() {
        ImageView profileButton = (ImageView) findViewById(R.id.profile_icon);

        profileButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            launchingNewActivity = true;
            startActivityForResult(intent, SETTINGS_REQUEST);
        });
    }

    /**
     * Assigned in presetsInit and posted on transformationHandler as 60-second timeouts.
     */
    private Runnable bedroomRunnable;

    private Runnable livingRunnable;

    private Runnable closetRunnable;

    /**
     * Shows the bed moving. On a cloud bed, an "out" move also marks the close side transforming
     * and clears the living side, and any other direction clears the closet side. Other systems
     * clear both. The bedroom label then shows transforming and a 60-second timeout is armed.
     */
    private void bedTransforming(String dir) {
        if (SystemInfo.isCloudBed(myPhoton, dataset)) {
            if (dir.equals("out")) {
                closetClear();

                closetCloseButton.setImageResource(R.drawable.top_closet_off);
                closetCloseActiveLabel.setVisibility(View.VISIBLE);
                closetCloseActiveLabel.setText(getString(R.string.transforming));

                livingClear();
            } else {
                closetClear();
            }
        } else {
            livingClear();
            closetClear();
        }

        bedroomActiveLabel.setText(getString(R.string.transforming));
        bedroomActiveLabel.setVisibility(View.VISIBLE);
        bedroomButton.setImageResource(R.drawable.btn_bedroom_off);

        int animationDelay = 60000;
        transformationHandler.postDelayed(bedroomRunnable, animationDelay);
    }

    /**
     * Only "out" lights the bedroom button; "middle", "in", an empty string or any other text
     * clears it.
     */
    private void bedStop(String dir) {
        switch (dir) {
            case "out":
                bedroomActiveLabel.setVisibility(View.INVISIBLE);
                transformationHandler.removeCallbacks(bedroomRunnable);
                bedroomButton.setImageResource(R.drawable.btn_bedroom_on);
                break;
            default:
                bedroomClear();
                break;
        }
    }

    /**
     * Marks a reached preset and clears the other one. With the closet wall on the right or a
     * cloud bed, the closet preset lights the top side button and the couch the bottom one;
     * otherwise the reverse. An unknown name clears both.
     */
    private void presetStop(String preset) {
        switch (preset) {
            case "closet":
                closetActiveLabel.setVisibility(View.INVISIBLE);
                transformationHandler.removeCallbacks(closetRunnable);
                closetButton.setImageResource(R.drawable.btn_closet_on);

                if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
                    closetCloseActiveLabel.setVisibility(View.INVISIBLE);
                    closetCloseButton.setImageResource(R.drawable.top_closet_on);
                } else {
                    closetOpenActiveLabel.setVisibility(View.INVISIBLE);
                    closetOpenButton.setImageResource(R.drawable.bottom_closet_on);
                }

                livingClear();

                break;
            case "couch":
                livingActiveLabel.setVisibility(View.INVISIBLE);
                transformationHandler.removeCallbacks(livingRunnable);
                livingButton.setImageResource(R.drawable.btn_living_on);

                if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
                    closetOpenActiveLabel.setVisibility(View.INVISIBLE);
                    closetOpenButton.setImageResource(R.drawable.bottom_closet_on);
                } else {
                    closetCloseActiveLabel.setVisibility(View.INVISIBLE);
                    closetCloseButton.setImageResource(R.drawable.top_closet_on);
                }

                closetClear();

                break;
            default:
                closetClear();
                livingClear();
                break;
        }
    }

    /**
     * Mirrors presetStop with transforming labels and off images, and arms a 60-second timeout for
     * the moving preset; an unknown name clears both.
     */
    private void presetTransforming(String preset) {
        switch (preset) {
            case "closet":
                closetButton.setImageResource(R.drawable.btn_closet_off);
                closetActiveLabel.setVisibility(View.VISIBLE);
                closetActiveLabel.setText(getString(R.string.transforming));

                if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
                    closetCloseButton.setImageResource(R.drawable.top_closet_off);
                    closetCloseActiveLabel.setVisibility(View.VISIBLE);
                    closetCloseActiveLabel.setText(getString(R.string.transforming));
                } else {
                    closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
                    closetOpenActiveLabel.setVisibility(View.VISIBLE);
                    closetOpenActiveLabel.setText(getString(R.string.transforming));
                }

                livingClear();

                int animationDelay = 60000;
                transformationHandler.postDelayed(closetRunnable, animationDelay);

                break;
            case "couch":
                livingButton.setImageResource(R.drawable.btn_living_off);
                livingActiveLabel.setVisibility(View.VISIBLE);
                livingActiveLabel.setText(getString(R.string.transforming));

                if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
                    closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
                    closetOpenActiveLabel.setVisibility(View.VISIBLE);
                    closetOpenActiveLabel.setText(getString(R.string.transforming));
                } else {
                    closetCloseButton.setImageResource(R.drawable.top_closet_off);
                    closetCloseActiveLabel.setVisibility(View.VISIBLE);
                    closetCloseActiveLabel.setText(getString(R.string.transforming));
                }

                closetClear();

                int presetDelay = 60000;
                transformationHandler.postDelayed(livingRunnable, presetDelay);

                break;
            default:
                closetClear();
                livingClear();
                break;
        }
    }

    /**
     * Cancelling the timeout too keeps a stale timeout from firing later.
     */
    private void bedroomClear() {
        bedroomActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(bedroomRunnable);
        bedroomButton.setImageResource(R.drawable.btn_bedroom_off);
    }

    /**
     * Clears the living preset and its side button: the bottom one when the closet wall is on the
     * right or the system is a cloud bed, the top one otherwise. closetClear uses the opposite
     * side.
     */
    private void livingClear() {
        livingActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(livingRunnable);
        livingButton.setImageResource(R.drawable.btn_living_off);

        if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
            closetOpenActiveLabel.setVisibility(View.INVISIBLE);
            closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
        } else {
            closetCloseActiveLabel.setVisibility(View.INVISIBLE);
            closetCloseButton.setImageResource(R.drawable.top_closet_off);
        }
    }

    private void closetClear() {
        closetActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(closetRunnable);
        closetButton.setImageResource(R.drawable.btn_closet_off);

        if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
            closetCloseActiveLabel.setVisibility(View.INVISIBLE);
            closetCloseButton.setImageResource(R.drawable.top_closet_off);
        } else {
            closetOpenActiveLabel.setVisibility(View.INVISIBLE);
            closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
        }
    }

    /**
     * A non-negative answer shows the bed moving and clears both other presets through
     * presetTransforming with an empty name. A negative answer clears the bedroom styling and then
     * picks a reaction by code.
     */
    private void handleBedResult(int result) {
        if (result >= 0) {
            bedTransforming("");
            presetTransforming("");
            return;
        }

        bedroomActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(bedroomRunnable);
        bedroomButton.setImageResource(R.drawable.btn_bedroom_off);

        // -20 and -25 switch to the closet panel and re-query the type. The other listed codes
        // show matching dialogs, and unknown codes get the generic one.
        switch (result) {
            case -20:
            case -25:
                presetsView.setVisibility(View.GONE);
                closetView.setVisibility(View.VISIBLE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                break;
            case -12:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorNotEnoughSpace));
                break;
            case -30:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                break;
            case -19:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemNotZeroed));
                break;
            case -11:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorSystemInMotion));
                break;
            case -10:
                showDialogMessage(getString(R.string.errorTitle), "Can't move your bed. Please contact Ori support and mention error code HB1. You can unplug the system and push the bed in the meantime.");
                break;
            default:
                generalError(result);
                break;
        }
    }

    // Resets the living room styling and reports errors from a living room transformation.
    private void handleLivingRoomResult(int result) {
        // A non-negative answer changes nothing here; the transforming labels come from the
        // device's events.
        if (result >= 0) {
            return;
        }

        // -18 is styled as the couch preset reached instead of being treated as an error.
        if (result == -18) {
            presetStop("couch");
            return;
        }

        // Every remaining error clears the living label, timeout and side button before a reaction
        // is chosen.
        livingActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(livingRunnable);
        livingButton.setImageResource(R.drawable.btn_living_off);

        if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
            closetOpenActiveLabel.setVisibility(View.INVISIBLE);
            closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
        } else {
            closetCloseActiveLabel.setVisibility(View.INVISIBLE);
            closetCloseButton.setImageResource(R.drawable.top_closet_off);
        }

        // -21 and -25 switch to the closet panel, and -22, -5 and -26 to the presets panel. Each
        // of these drops the cached type and re-queries it; other codes go to autonomyError.
        switch (result) {
            case -21:
            case -25:
                presetsView.setVisibility(View.GONE);
                closetView.setVisibility(View.VISIBLE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -22:
            case -5:
            case -26:
                presetsView.setVisibility(View.VISIBLE);
                closetView.setVisibility(View.GONE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            default:
                autonomyError(result);
                break;
        }
    }

    /**
     * Same flow as the living room handler, for the closet side. -18 shows the closet preset
     * reached, -23 and -25 switch to the closet panel and -26 to the presets panel. Other codes go
     * to autonomyError.
     */
    private void handleClosetResult(int result) {
        if (result >= 0) {
            return;
        }

        if (result == -18) {
            presetStop("closet");
            return;
        }

        closetActiveLabel.setVisibility(View.INVISIBLE);
        transformationHandler.removeCallbacks(closetRunnable);
        closetButton.setImageResource(R.drawable.btn_closet_off);

        if (SystemInfo.closetWallOnRight(myPhoton, dataset) || SystemInfo.isCloudBed(myPhoton, dataset)) {
            closetCloseActiveLabel.setVisibility(View.INVISIBLE);
            closetCloseButton.setImageResource(R.drawable.top_closet_off);
        } else {
            closetOpenActiveLabel.setVisibility(View.INVISIBLE);
            closetOpenButton.setImageResource(R.drawable.bottom_closet_off);
        }

        switch (result) {
            case -23:
            case -25:
                presetsView.setVisibility(View.GONE);
                closetView.setVisibility(View.VISIBLE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -26:
                presetsView.setVisibility(View.VISIBLE);
                closetView.setVisibility(View.GONE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            default:
                autonomyError(result);
                break;
        }
    }

    // A generic method which handles displaying dialog boxes to grab users' attention.
    private void showDialogMessage(String title, String message) {
        // Built on the UI thread so background callbacks can call it; a null title or message is
        // left out.
        runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            final AlertDialog dialog = builder.create();

            // Re-enable the seek bar once the dialog is dismissed.
            dialog.setOnDismissListener(dialogInterface -> seekBarEnabled.set(true));
            dialog.show();
        });
    }

    // Shows a message and logs the user out once it is dismissed.
    private void showDialogMessageAndLogout(String title, String message) {
        // Dismissing logs the user out, clears the default shared preferences and finishes this
        // screen as cancelled.
        runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }

            final AlertDialog dialog = builder.create();

            dialog.setOnDismissListener(dialogInterface -> {
                delegate.logOut();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferences.edit().clear().apply();

                setResult(RESULT_CANCELED);
                finish();
            });

            dialog.show();
        });
    }

    // Asks the user whether to set a lock combination; yes opens the lock screen.
    private void showYesNoMessage(String title, String message, String yesTitle, String noTitle) {
        // The yes button opens ChangeLock and sets launchingNewActivity first so onStop keeps the
        // delegate; the no button only dismisses.
        runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);

            if (title != null) {
                builder.setTitle(title);
            }

            if (message != null) {
                builder.setMessage(message);
            }

            builder.setPositiveButton(yesTitle, (dialog, id) -> {
                Intent intent = new Intent(MainActivity.this, ChangeLock.class);
                launchingNewActivity = true;
                dialog.dismiss();
                startActivityForResult(intent, CHANGE_REQUEST);
            });

            builder.setNegativeButton(noTitle, (dialog, id) -> dialog.dismiss());

            final AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    // Asks the user before lifting the bed.
    private void showYesNoMessageBed(String title, String message, String yesTitle, String noTitle) {
        // Lift sends the bed-up command and marks the close-side and living labels as sending;
        // Cancel sends nothing.
        runOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);

            if (title != null) {
                builder.setTitle(title);
            }

            if (message != null) {
                builder.setMessage(message);
            }

            builder.setPositiveButton(yesTitle, (dialog, id) -> {
                moveBedUp();

                closetCloseActiveLabel.setVisibility(View.VISIBLE);
                closetCloseActiveLabel.setText(getString(R.string.sending));
                livingActiveLabel.setVisibility(View.VISIBLE);
                livingActiveLabel.setText(getString(R.string.sending));
            });

            builder.setNegativeButton(noTitle, (dialog, id) -> dialog.dismiss());

            final AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    // Shows a generic message for unknown result codes.
    private void generalError(int result) {
        showDialogMessage(getString(R.string.unknownSystemErrorTitle), "Please make sure you have the latest app version.");
    }

    // A method which handles errors associated with motor motion.
    private void autonomyError(int result) {
        // Codes shared by motor moves: -17 shows nothing, and each other listed code has its own
        // dialog. Unknown codes fall back to generalError.
        switch (result) {
            case -30:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                break;
            case -19:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemNotZeroed));
                break;
            case -18:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemAtPreset));
                break;
            case -17:
                break;
            case -12:
                showDialogMessage(getString(R.string.presetNotSetUpTitle), getString(R.string.presetNotSetUpMessage));
                break;
            case -16:
                showDialogMessage(getString(R.string.errorTitle), "Can't move your bed. Please contact Ori support and mention error code HA2. You can unplug and push the system in the meantime.");
                break;
            case -10:
                showDialogMessage(getString(R.string.errorTitle), "Can't move your system. Please contact Ori support and mention error code HA1. You can unplug and push the system in the meantime.");
                break;
            case -11:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemInUseMessage));
                break;
            default:
                generalError(result);
                break;
        }
    }

    /**
     * Sends the bed command and passes any answer except PHOTON_ERROR to handleBedResult.
     * PHOTON_ERROR, a failed call or a failed start clear the bedroom styling and show a
     * connection or cloud error.
     */
    private void toggleBed() {
        if (myPhoton != null) {
            try {
                Async.ApiWork<ParticleDevice, Integer> bedLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            List<String> speedArg = Collections.singletonList("6/0/3");
                            result = particleDevice.callFunction("remote", speedArg);
                        } catch (Exception e) {
                            Log.e(TAG, "toggleBed: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        // PHOTON_ERROR means the cloud call threw, so this answer is a connection
                        // failure rather than a device code.
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            bedroomClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to transform bed. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleBedResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "toggleBed: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        bedroomClear();
                        // getBestMessage gives the library's readable error text for the dialog.
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, bedLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "toggleBed: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                bedroomClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * Same flow as toggleBed for the living room command, with results going to
     * handleLivingRoomResult and failures clearing the living styling.
     */
    private void transformToLivingRoom() {
        if (myPhoton != null) {
            try {
                Async.ApiWork<ParticleDevice, Integer> livingLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            List<String> speedArg = Collections.singletonList("4/0/1");
                            result = particleDevice.callFunction("remote", speedArg);
                        } catch (Exception e) {
                            Log.e(TAG, "transformToLivingRoom: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            livingClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to transform to living room. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleLivingRoomResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "transformToLivingRoom: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        livingClear();
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, livingLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "transformToLivingRoom: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                livingClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * An office system gets its own command string; the check runs inside callApi, on the
     * background thread. Results go to handleClosetResult, and failures clear the closet styling.
     */
    private void transformToCloset() {
        if (myPhoton != null) {
            try {
                Async.ApiWork<ParticleDevice, Integer> closetLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            if (SystemInfo.isOffice(myPhoton, dataset)) {
                                List<String> closetArg = Collections.singletonList("4/0/19");
                                result = particleDevice.callFunction("remote", closetArg);
                            } else {
                                List<String> closetArg = Collections.singletonList("4/0/2");
                                result = particleDevice.callFunction("remote", closetArg);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "transformToCloset: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            closetClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to transform your system. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleClosetResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "transformToCloset: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        closetClear();
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, closetLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "transformToCloset: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                closetClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * Like transformToCloset with the other pair of command strings, but results and errors go
     * through the living room handler and clear the living styling.
     */
    private void transformToClosetIn() {
        if (myPhoton != null) {
            try {
                Async.ApiWork<ParticleDevice, Integer> closetInLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            if (SystemInfo.isOffice(myPhoton, dataset)) {
                                List<String> closetInArg = Collections.singletonList("4/0/20");
                                result = particleDevice.callFunction("remote", closetInArg);
                            } else {
                                List<String> closetInArg = Collections.singletonList("4/0/17");
                                result = particleDevice.callFunction("remote", closetInArg);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "transformToClosetIn: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            livingClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to transform your system. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleLivingRoomResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "transformToClosetIn: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        livingClear();
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, closetInLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "transformToClosetIn: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                livingClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * Handles the bed-up answer: non-negative does nothing, -17 shows the closet preset moving and
     * -18 shows it reached. Other codes first clear all three presets. Then -25 or -20 switch to
     * the closet panel, -5 to the presets panel, and the remaining codes show a dialog.
     */
    private void handleBedUpResult(int result) {
        if (result >= 0) {
            return;
        }

        switch (result) {
            case -17:
                presetTransforming("closet");
                return;
            case -18:
                presetStop("closet");
                return;
            default:
                livingClear();
                closetClear();
                bedroomClear();
                break;
        }

        switch (result) {
            case -25:
            case -20:
                presetsView.setVisibility(View.GONE);
                closetView.setVisibility(View.VISIBLE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -5:
                presetsView.setVisibility(View.VISIBLE);
                closetView.setVisibility(View.GONE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -30:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                return;
            case -19:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemNotZeroed));
                return;
            case -12:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorNotEnoughSpace));
                return;
            case -11:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorSystemInMotion));
                return;
            case -10:
                showDialogMessage(getString(R.string.errorTitle), "Can't move your bed. Please contact Ori support and mention error code HB1. You can unplug the system and push the bed in the meantime.");
                return;
            default:
                autonomyError(result);
                break;
        }
    }

    /**
     * Same as handleBedUpResult, with the couch preset in place of the closet one.
     */
    private void handleBedDownResult(int result) {
        if (result >= 0) {
            return;
        }

        switch (result) {
            case -17:
                presetTransforming("couch");
                return;
            case -18:
                presetStop("couch");
                return;
            default:
                livingClear();
                closetClear();
                bedroomClear();
                break;
        }

        switch (result) {
            case -25:
            case -20:
                presetsView.setVisibility(View.GONE);
                closetView.setVisibility(View.VISIBLE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -5:
                presetsView.setVisibility(View.VISIBLE);
                closetView.setVisibility(View.GONE);
                dataset.remove(myPhoton.getID().concat(".type"));
                pollingHandler.removeCallbacks(pollingRunnable);
                lockHandler.removeCallbacks(lockRunnable);
                pollType();
                return;
            case -30:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemLocked));
                return;
            case -19:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.systemNotZeroed));
                return;
            case -12:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorNotEnoughSpace));
                return;
            case -11:
                showDialogMessage(getString(R.string.errorTitle), getString(R.string.bedErrorSystemInMotion));
                return;
            case -10:
                showDialogMessage(getString(R.string.errorTitle), "Can't move your bed. Please contact Ori support and mention error code HB1. You can unplug the system and push the bed in the meantime.");
                return;
            default:
                autonomyError(result);
                break;
        }
    }

    /**
     * Sends the bed-up command; PHOTON_ERROR and failures clear all three presets before the error
     * dialog.
     */
    private void moveBedUp() {
        if (myPhoton != null) {
            try {
                Async.ApiWork<ParticleDevice, Integer> bedLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            List<String> speedArg = Collections.singletonList("6/0/4");
                            result = particleDevice.callFunction("remote", speedArg);
                        } catch (Exception e) {
                            Log.e(TAG, "moveBedUp: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            livingClear();
                            closetClear();
                            bedroomClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to move bed up. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleBedUpResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "moveBedUp: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        livingClear();
                        closetClear();
                        bedroomClear();
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, bedLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "moveBedUp: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                livingClear();
                closetClear();
                bedroomClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * Mirrors moveBedUp with the bed-down command, passing answers to handleBedDownResult.
     */
    private void moveBedDown() {
        if (myPhoton != null) {
            // Ask the device to move the bed down.
            try {
                Async.ApiWork<ParticleDevice, Integer> bedLambda = new Async.ApiWork<ParticleDevice, Integer>() {
                    @Override
                    public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException {
                        int result = PHOTON_ERROR;

                        try {
                            List<String> speedArg = Collections.singletonList("6/0/5");
                            result = particleDevice.callFunction("remote", speedArg);
                        } catch (Exception e) {
                            Log.e(TAG, "moveBedDown: ", e);
                        }

                        return result;
                    }

                    @Override
                    public void onSuccess(Integer result) {
                        if (result == PHOTON_ERROR) {
                            wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                            livingClear();
                            closetClear();
                            bedroomClear();
                            showDialogMessage(getString(R.string.unexpectedErrorTitle), "Unable to move bed down. Check your home's Internet connection. You may need to setup your system in Settings. If error persists, please contact Ori support and mention error code H1.");
                        } else {
                            handleBedDownResult(result);
                        }
                    }

                    @Override
                    public void onFailure(ParticleCloudException e) {
                        Log.e(TAG, "moveBedDown: ", e);
                        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                        livingClear();
                        closetClear();
                        bedroomClear();
                        showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
                    }
                };

                Async.executeAsync(myPhoton, bedLambda);
            } catch (ParticleCloudException e) {
                Log.e(TAG, "moveBedDown: ", e);
                wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
                livingClear();
                closetClear();
                bedroomClear();
                showDialogMessage(getString(R.string.errorTitle), e.getBestMessage());
            }
        }
    }

    /**
     * Resets every preset, the slider and the level buttons and shows the wi-fi-off icon; the
     * offline status event calls it.
     */
    private void removeAllStyling() {
        bedroomClear();
        livingClear();
        closetClear();

        brightnessSlider.setProgress(0);
        turnOffBrightnessButtons();

        wifiImage.setImageResource(R.drawable.ic_signal_wifi_off_3x_vector);
    }

    // Executes the actual functions on the device when buttons are pressed.
    private void bedroomPressed() {
        // The command runs asynchronously, so this label shows before any answer arrives; the
        // result handlers or device events replace it.
        toggleBed();
        bedroomActiveLabel.setVisibility(View.VISIBLE);
        bedroomActiveLabel.setText(getString(R.string.sending));
    }

    // Executes the actual functions on the device when buttons are pressed.
    private void livingPressed() {
        transformToLivingRoom();
        livingActiveLabel.setVisibility(View.VISIBLE);
        livingActiveLabel.setText(getString(R.string.sending));
    }

    // Executes the actual functions on the device when buttons are pressed.
    private void closetPressed() {
        // Routes the tap by system: a cloud bed moves down, a closet wall on the right runs the
        // closet-in command, and anything else the closet command. In each case the closet and
        // open-side labels show sending.
        if (SystemInfo.isCloudBed(myPhoton, dataset)) {
            moveBedDown();
        } else if (SystemInfo.closetWallOnRight(myPhoton, dataset)) {
            transformToClosetIn();
        } else {
            transformToCloset();
        }

        closetActiveLabel.setVisibility(View.VISIBLE);
        closetActiveLabel.setText(getString(R.string.sending));
        closetOpenActiveLabel.setVisibility(View.VISIBLE);
        closetOpenActiveLabel.setText(getString(R.string.sending));
    }

    // Executes the actual functions on the device when buttons are pressed.
    private void closetClosePressed() {
        // A cloud bed asks for confirmation first and returns, and the dialog sets the labels only
        // after Lift. Otherwise the wall side picks the opposite command to closetPressed.
        if (SystemInfo.isCloudBed(myPhoton, dataset)) {
            showYesNoMessageBed(getString(R.string.cb_alert_title), getString(R.string.cb_alert_message), "Lift", "Cancel");
            return;
        } else if (SystemInfo.closetWallOnRight(myPhoton, dataset)) {
            transformToCloset();
        } else {
            transformToClosetIn();
        }

        closetCloseActiveLabel.setVisibility(View.VISIBLE);
        closetCloseActiveLabel.setText(getString(R.string.sending));
        livingActiveLabel.setVisibility(View.VISIBLE);
        livingActiveLabel.setText(getString(R.string.sending));
    }

    // Updates the LED slider from a raw light level between 0 and 255.
    private void updateLEDSlider(int rawLightsLevel) {
        if (rawLightsLevel < 0 || rawLightsLevel > 255) {
            return;
        }

        // Divides by 10 and truncates, e.g. 255 gives 25.5 and progress 25, and 119 gives 11.
        // Values outside 0 to 255 are ignored above.
        double scaleFactor = 10.0;
        double progress = rawLightsLevel / scaleFactor;

        adjustAndStyleBrightnessSlider((int) progress);
    }

    // A custom method which is similar to the method of the same name but which receives a String instead.
    private void updateLEDSlider(String rawLightsLevel) {
        // Integer.valueOf throws NumberFormatException for non-numeric event data.
        int rawLight = Integer.valueOf(rawLightsLevel);
        updateLEDSlider(rawLight);
    }

    // Updates the screen from an event published by the system: presets, bed position, lights, lock
    // and system type. Every handled event also marks the device as connected.
    public void oriSystemEventHandler(String functionName, String data) {
        runOnUiThread(() -> {
            // Runs on the UI thread, so every branch may touch views directly. Event names come in
            // r and p forms that are handled alike.
            switch (functionName) {
                case "spark/status":
                    wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);

                    // The icon is set to connected first, so for offline removeAllStyling switches
                    // it off again; online refetches presets and lights.
                    if (data.equals("offline")) {
                        removeAllStyling();
                    } else if (data.equals("online")) {
                        getSetPresets();
                        getSetBrightnessSlider();
                    }

                    // Returns early, skipping the shared wi-fi update at the end.
                    return;
                case "ori/r/auto/button":
                case "ori/p/auto/button":
                    // The data is the preset name, e.g. closet or couch; anything else clears both
                    // presets.
                    presetTransforming(data);
                    break;
                case "ori/r/auto/stop":
                case "ori/p/auto/stop": {
                    presetStop(data);
                    break;
                }
                case "ori/r/motor/stop":
                case "ori/p/motor/stop":
                    presetStop("");
                    break;
                case "ori/r/lights/set":
                case "ori/p/lights/set":
                    updateLEDSlider(data);
                    break;
                case "ori/p/bed/stop":
                case "ori/r/bed/stop":
                    bedStop(data);
                    break;
                case "ori/r/bed/moving":
                case "ori/p/bed/moving":
                    bedTransforming(data);
                    break;
                // A lock event stores its data as both the current and the previous combination,
                // writing each key only when its value differs, and shows the locked icon.
                case "ori/p/lock":
                case "ori/r/lock":
                    {
                        ParticleDevice particleDevice = myPhoton;
                        if (particleDevice != null) {
                            String lockCombinationKey = particleDevice.getID().concat(".lc");
                            String storedLockCombination = dataset.get(lockCombinationKey);

                            if (storedLockCombination == null || !storedLockCombination.equals(data)) {
                                dataset.put(myPhoton.getID().concat(".lc"), data);
                            }

                            String previousLockCombinationKey = myPhoton.getID().concat(".plc");
                            String storedPreviousLockCombination = dataset.get(previousLockCombinationKey);

                            if (storedPreviousLockCombination == null || !storedPreviousLockCombination.equals(data)) {
                                dataset.put(myPhoton.getID().concat(".plc"), data);
                            }

                            // Already on the UI thread here, so runOnUiThread runs this at once.
                            runOnUiThread(() -> lockButton.setImageResource(R.drawable.locked));
                        }
                    }

                    break;
                // An unlock sets the current combination to Locker.UNSET and stores the data as
                // the previous one.
                case "ori/p/unlock":
                case "ori/r/unlock":
                    {
                        ParticleDevice particleDevice = myPhoton;
                        if (particleDevice != null) {
                            String lockCombinationKey = particleDevice.getID().concat(".lc");
                            String storedLockCombination = dataset.get(lockCombinationKey);

                            if (storedLockCombination == null || !storedLockCombination.equals(Locker.UNSET)) {
                                dataset.put(myPhoton.getID().concat(".lc"), Locker.UNSET);
                            }

                            String previousLockCombinationKey = myPhoton.getID().concat(".plc");
                            String storedPreviousLockCombination = dataset.get(previousLockCombinationKey);

                            if (storedPreviousLockCombination == null || !storedPreviousLockCombination.equals(data)) {
                                dataset.put(myPhoton.getID().concat(".plc"), data);
                            }

                            runOnUiThread(() -> lockButton.setImageResource(R.drawable.unlocked));
                        }
                    }
                    break;
                // A changed type is cached and restarts the lock poll on lockable systems.
                // pollType then finds the cached value and restyles the panels at once without
                // asking the device, unless the data is empty.
                case "ori/r/system_type":
                case "ori/p/system_type": {
                    ParticleDevice particleDevice = myPhoton;
                    if (particleDevice != null) {
                        String typeKey = particleDevice.getID().concat(".type");
                        String storedType = dataset.get(typeKey);

                        if (storedType == null || !storedType.equals(data)) {
                            dataset.put(myPhoton.getID().concat(".type"), data);

                            if (SystemInfo.isLockableSystem(myPhoton, dataset)) {
                                lockHandler.removeCallbacks(lockRunnable);
                                pollLockState();
                            }
                        }

                        pollingHandler.removeCallbacks(pollingRunnable);
                        pollType();
                    }
                }

                    break;
                // Stores a new combination as the previous one, and as the current one only while
                // a non-unset combination is stored, so an unlocked system stays unlocked.
                case "ori/r/lcu":
                case "ori/p/lcu":
                    {
                        ParticleDevice particleDevice = myPhoton;
                        if (particleDevice != null) {
                            String previousLockCombinationKey = myPhoton.getID().concat(".plc");
                            String storedPreviousLockCombination = dataset.get(previousLockCombinationKey);

                            if (storedPreviousLockCombination == null || !storedPreviousLockCombination.equals(data)) {
                                dataset.put(myPhoton.getID().concat(".plc"), data);
                            }

                            String lockCombinationKey = particleDevice.getID().concat(".lc");
                            String storedLockCombination = dataset.get(lockCombinationKey);

                            if (storedLockCombination != null && !storedLockCombination.equals(Locker.UNSET)) {
                                dataset.put(myPhoton.getID().concat(".lc"), data);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown events return without marking the device connected.
                    return;
            }

            // Reached by every handled event except spark/status.
            wifiImage.setImageResource(R.drawable.ic_network_wifi_3x_vector);
        });
    }

}
