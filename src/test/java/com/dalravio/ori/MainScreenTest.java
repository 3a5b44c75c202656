/*
 * Tests the main screen as a user drives it, with every check made on what the device received and
 * what the screen shows. Each test logs in through the form, then touches views at fractions of
 * their size or calls the device's remote function as another client would. It then compares
 * StandIns.sent() with what the screen shows. touch leaves the resulting main-thread work queued,
 * so a test calls StandIns.settle() before reading sent() or the views, or deliberately reads them
 * first to catch an in-between state such as the sending label. The server message is shared
 * across tests and is cleared after each one.
 */
package com.dalravio.ori;

import static com.dalravio.ori.Screen.dialog;
import static com.dalravio.ori.Screen.dismiss;
import static com.dalravio.ori.Screen.text;
import static com.dalravio.ori.StandIns.lastSent;
import static com.dalravio.ori.StandIns.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.particle.android.sdk.cloud.CloudStandIn;
import io.particle.android.sdk.cloud.ParticleDevice;

/**
 * The main screen's uses, each run as a user runs it: logged in through the
 * launcher's form, with the stand-ins serving. Also holds the small helpers SystemRulesTest uses.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String ANN = "ann@example.com";
    static final String BEN = "ben@example.com";
    /**
     * Ben's device id, used to switch the device offline and online through CloudStandIn.
     */
    static final String BEN_DEVICE = "e00fce680a1b2c3d4e5f0003";

    /**
     * Clears the message after each test so that a message set by one test (as the opening test
     * does) does not show as a dialog in the next; it does nothing when no server exists.
     */
    @After
    public void noMessage() {
        if (StandIns.server != null) {
            StandIns.server.setMessage("A6", "", "", false);
        }
    }

    // ---- helpers (also used by SystemRulesTest) ----

    static String password(String email) {
        // Any email other than ANN gets Ben's password, so this helper only logs in those two
        // users.
        return email.equals(ANN) ? "Sunrise-2024" : "Maple-Leaf-77";
    }

    /** Logs in through the form and builds the MainActivity it starts, keeping its controller. */
    static ActivityController<MainActivity> logIn(String email) {
        // The launcher activity that submitLogIn returns must have started MainActivity;
        // getNextStartedActivity consumes that intent.
        Intent next = shadowOf(StandIns.submitLogIn(email, password(email))).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume; the settle that follows lets the opening device
        // calls answer, so they are in sent() before any test checks it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        StandIns.settle();
        return main;
    }

    /** A finger down and up at a fraction of the view, held for holdMs; main-thread work is left queued. */
    static void touch(Activity activity, int id, float fx, float fy, long holdMs) {
        View view = activity.findViewById(id);
        // The touch point is a fraction of the view's size: fx 0.9 on a 1000-pixel-wide view gives
        // x = 900.
        float x = view.getWidth() * fx;
        float y = view.getHeight() * fy;
        // Both events share downTime t; the up event is stamped t + 50, whatever the hold.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            // Advancing the main looper clock by holdMs while the finger is down lets timed
            // handlers such as long-press detection fire; the tests use 1300 ms for a long press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A tap is a touch with no hold, followed by settle, so the device call it triggers has
     * already answered when tap returns.
     */
    static void tap(Activity activity, int id, float fx, float fy) {
        touch(activity, id, fx, fy, 0);
        StandIns.settle();
    }

    /** The drawable resource an image view shows. */
    static String image(Activity activity, int id) {
        // Turns the drawable's resource id into its entry name, for example "unlocked", so tests
        // compare names rather than ids.
        return activity.getResources().getResourceEntryName(Screen.drawable(activity, id));
    }

    static boolean shown(Activity activity, int id) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden panel
        // hides everything inside it.
        return activity.findViewById(id).isShown();
    }

    static int slider(Activity activity) {
        return ((SeekBar) activity.findViewById(R.id.brightness_slider)).getProgress();
    }

    static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view add null, so the list keeps one entry per
            // dialog shown.
            messages.add(message == null ? null : message.getText().toString());
        }
        return messages;
    }

    static ParticleDevice device() {
        return AppDelegate.getInstance(StandIns.context()).getPhoton();
    }

    static String cached(String suffix) {
        // Dataset keys are the device id followed by a suffix, for example id + ".lc".
        return StandIns.dataset().get(device().getID() + suffix);
    }

    /** Another client (a wall switch, a second phone) calls the controller. */
    static void remote(String command) throws Exception {
        // Calls the device's "remote" function as an outside client would; settle then delivers
        // the events that call produces to the open screens.
        device().callFunction("remote", Collections.singletonList(command));
        StandIns.settle();
    }

    // ---- the screen's uses ----

    @Test
    public void openingShowsTheSystemItsLockStateAndTheMessage() {
        // The message is set before logging in so that the opening screen shows it.
        StandIns.start().setMessage("A6", "News", "A new version is ready.", false);
        Activity main = logIn(ANN).get();

        // containsAll checks only that each opening call was sent, not their order or that nothing
        // else was sent.
        assertTrue(sent().containsAll(List.of("1/0/2 = 1", "1/0/3 = 0", "5/2/ = 120", "1/0/10 = 65535", "1/0/9 = 65535")));
        // Type 18 (lockable slim): the presets panel with the slim icons and the lock button.
        assertTrue(shown(main, R.id.preset_layout));
        assertFalse(shown(main, R.id.closet_layout));
        assertEquals("slim_closet", image(main, R.id.closetIcon));
        assertEquals("slim_bed", image(main, R.id.bedIcon));
        assertTrue(shown(main, R.id.lockButton));
        assertEquals("unlocked", image(main, R.id.lockButton));
        assertEquals("ic_network_wifi_3x_vector", image(main, R.id.wifi_image));
        // Lights 120 of 255: slider 12, off and medium selected.
        assertEquals(12, slider(main));
        assertTrue(main.findViewById(R.id.medLightButton).isSelected());
        assertFalse(main.findViewById(R.id.fullLightButton).isSelected());
        // No combination set: the prompt; and the message for this app version.
        assertTrue(shownMessages().containsAll(List.of(main.getString(R.string.lockModeMessageBody), "A new version is ready.")));
    }

    @Test
    public void tappingThePresetsMovesTheSystem() {
        Activity main = logIn(ANN).get();
        // Closes the dialog on top so that the last assertion in this test can expect no dialog.
        dismiss();

        // No settle yet, so the label still shows the sending text before the device has answered.
        touch(main, R.id.closetButton, 0.9f, 0.3f, 0);   // the bedroom image
        assertEquals(main.getString(R.string.sending), text(main, R.id.bedroomActiveLabel));
        assertTrue(shown(main, R.id.bedroomActiveLabel));
        // Once the reply arrives, the label switches to the transforming text and is hidden.
        StandIns.settle();
        assertEquals("6/0/3 = 0", lastSent());
        assertEquals(main.getString(R.string.transforming), text(main, R.id.bedroomActiveLabel));
        assertFalse(shown(main, R.id.bedroomActiveLabel));
        assertEquals("btn_bedroom_on", image(main, R.id.bedroomButton));

        tap(main, R.id.closetButton, 0.5f, 0.3f);         // the living room image
        assertEquals("4/0/1 = 0", lastSent());
        assertEquals(main.getString(R.string.transforming), text(main, R.id.livingActiveLabel));
        assertEquals("btn_living_on", image(main, R.id.livingButton));

        tap(main, R.id.closetButton, 0.1f, 0.3f);         // the closet image
        assertEquals("4/0/2 = 0", lastSent());
        assertEquals("btn_closet_on", image(main, R.id.closetButton));
        assertEquals("btn_living_off", image(main, R.id.livingButton));
        assertNull(dialog());
    }

    @Test
    public void lightButtonsAndSliderSetTheLights() {
        Activity main = logIn(BEN).get();

        tap(main, R.id.medLightButton, 0.5f, 0.5f);
        // Each entry is the argument followed by " = " and the device's reply; here 120 is both
        // sent and returned.
        assertEquals("5/1/120/ = 120", lastSent());
        assertEquals(12, slider(main));
        assertTrue(main.findViewById(R.id.medLightButton).isSelected());

        tap(main, R.id.brightness_slider, 0.8f, 0.5f);
        int progress = slider(main);
        assertTrue(progress > 12);
        // The level sent is the slider progress times ten: a progress of 20 sends "5/1/200/ =
        // 200".
        assertEquals("5/1/" + progress * 10 + "/ = " + progress * 10, lastSent());

        tap(main, R.id.noLightButton, 0.5f, 0.5f);
        assertEquals("5/1/0/ = 0", lastSent());
        assertEquals(0, slider(main));

        // Locked, the controller refuses: the slider falls back and systemLocked shows.
        main.findViewById(R.id.lockButton).performClick();
        // Settle lets the lock call answer before the light button is tapped, so the device is
        // locked when the light call arrives.
        StandIns.settle();
        tap(main, R.id.fullLightButton, 0.5f, 0.5f);
        // A locked device answers -30 to the light call, so the slider keeps its previous 0 and
        // the systemLocked dialog shows.
        assertEquals("5/1/250/ = -30", lastSent());
        assertEquals(main.getString(R.string.systemLocked), dialog());
        assertEquals(0, slider(main));
    }

    @Test
    public void lockButtonLocksUnlocksAndLongPressChangesTheCombination() {
        Activity main = logIn(BEN).get();
        assertEquals("unlocked", image(main, R.id.lockButton));

        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        // The same button sends "1/0/12" to lock and "1/0/13" to unlock; the image follows each
        // reply.
        assertEquals("1/0/12 = 27", lastSent());
        assertEquals("locked", image(main, R.id.lockButton));

        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        assertEquals("1/0/13 = 27", lastSent());
        assertEquals("unlocked", image(main, R.id.lockButton));

        main.findViewById(R.id.lockButton).performLongClick();
        // A long press does not toggle the lock; it starts ChangeLock for a result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChangeLock.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void deviceEventsReachTheOpenScreens() throws Exception {
        Activity main = logIn(BEN).get();

        // A level of 200 set from outside shows as slider 20 on this screen.
        remote("5/1/200/");
        assertEquals(20, slider(main));
        remote("1/0/12");
        assertEquals("locked", image(main, R.id.lockButton));
        // The cached ".lc" value follows the lock events: "27" while locked, "65535" after
        // unlocking.
        assertEquals("27", cached(".lc"));
        remote("1/0/13");
        assertEquals("unlocked", image(main, R.id.lockButton));
        assertEquals("65535", cached(".lc"));
        // Taking the device offline changes the Wi-Fi icon and drops the slider to 0.
        CloudStandIn.setOnline(BEN_DEVICE, false);
        StandIns.settle();
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
        assertEquals(0, slider(main));

        // Settings asks "1/0/4"; the controller's wifi_ssid event fills the Wi-Fi line.
        CloudStandIn.setOnline(BEN_DEVICE, true);
        main.findViewById(R.id.profile_icon).performClick();
        // follow builds the activity that main started, here SettingsActivity.
        Activity settings = StandIns.follow(main);
        assertEquals("BenFlat", text(settings, R.id.wifiValue));

        // The presets screen follows the lights too.
        touch(main, R.id.bottomClosetButton, 0.5f, 0.25f, 1300);
        Activity presets = StandIns.follow(main);
        remote("5/1/100/");
        // The presets screen's own slider shows 100 / 10 = 10.
        assertEquals(10, ((SeekBar) presets.findViewById(R.id.brightness_slider_pre)).getProgress());
    }

    @Test
    public void navigateToPresetsHelpSettingsAndLeaveAndComeBack() throws Exception {
        ActivityController<MainActivity> controller = logIn(ANN);
        MainActivity main = controller.get();
        ShadowDialog.getLatestDialog().dismiss();

        // Leaving the app drops the subscription and syncs the dataset; coming back restores both.
        controller.pause().stop();
        StandIns.settle();
        remote("5/1/200/");
        assertEquals(12, slider(main));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith("onStop: ")));
        // On return the slider shows 20, the level set while the screen was stopped.
        controller.restart().start().resume();
        StandIns.settle();
        assertEquals(20, slider(main));
        remote("5/1/50/");
        assertEquals(5, slider(main));

        // Back moves the task to the background instead of finishing MainActivity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // A long press on the living room image opens presets with request code 1, preset 2 and
        // the current slider level 5. Unlike a tap on the same spot, it sends no "4/0/1" command.
        touch(main, R.id.closetButton, 0.5f, 0.3f, 1300);   // long press on the living room
        ShadowActivity.IntentForResult presets = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PresetsActivity.class.getName(), presets.intent.getComponent().getClassName());
        assertEquals(1, presets.requestCode);
        assertEquals(2, presets.intent.getIntExtra(main.getString(R.string.titleIntent), 0));
        assertEquals(5, presets.intent.getIntExtra(main.getString(R.string.brightnessIntent), 0));
        assertTrue(sent().stream().noneMatch(call -> call.startsWith("4/0/1 ")));

        // A tap at 0.9 of the height falls below the three images and opens help.
        tap(main, R.id.closetButton, 0.5f, 0.9f);             // the empty area below the images
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Back from help, a slider drag sends its level, and leaving the app drops the subscription.
        controller.pause().stop().restart().start().resume();
        StandIns.settle();
        tap(main, R.id.brightness_slider, 0.8f, 0.5f);
        int level = slider(main);
        assertEquals("5/1/" + level * 10 + "/ = " + level * 10, lastSent());
        controller.pause().stop();
        StandIns.settle();
        // While stopped, the remote level of 10 is not shown; the slider keeps the level from the
        // drag.
        remote("5/1/10/");
        assertEquals(level, slider(main));
        controller.restart().start().resume();
        StandIns.settle();

        main.findViewById(R.id.profile_icon).performClick();
        // Settings is started for a result with request code 2.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);
    }
}
