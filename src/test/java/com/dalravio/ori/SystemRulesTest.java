package com.dalravio.ori;

import static com.dalravio.ori.MainScreenTest.ANN;
import static com.dalravio.ori.MainScreenTest.BEN;
import static com.dalravio.ori.MainScreenTest.cached;
import static com.dalravio.ori.MainScreenTest.image;
import static com.dalravio.ori.MainScreenTest.logIn;
import static com.dalravio.ori.MainScreenTest.shown;
import static com.dalravio.ori.MainScreenTest.shownMessages;
import static com.dalravio.ori.MainScreenTest.slider;
import static com.dalravio.ori.MainScreenTest.tap;
import static com.dalravio.ori.MainScreenTest.touch;
import static com.dalravio.ori.Screen.dialog;
import static com.dalravio.ori.Screen.dismiss;
import static com.dalravio.ori.Screen.text;
import static com.dalravio.ori.StandIns.dataset;
import static com.dalravio.ori.StandIns.devices;
import static com.dalravio.ori.StandIns.lastSent;
import static com.dalravio.ori.StandIns.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import io.particle.android.sdk.cloud.CloudStandIn;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;

/**
 * The rules, branches and error paths the main screen's uses rest on: SystemInfo's type checks,
 * the command per type and wall side, the result-code handlers, Locker's cached and offline paths,
 * the event cache rules, the Lambda message and the light controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemRulesTest {
    /**
     * Two device IDs for unit() and open(). They cannot clash with the type-based IDs in the first
     * test, which end in 08 to 23.
     */
    private static final String A = "a00000000000000000000001";
    private static final String B = "a00000000000000000000002";

    /**
     * Builds one device's settings lines: owner BEN, the given type, combination 5, and then each
     * extra line under the same prefix. For example, unit(A, 8, "fault=-12") gives the keys
     * device.A.owner, device.A.type, device.A.combination and device.A.fault.
     */
    private static String unit(String id, int type, String... more) {
        StringBuilder lines = new StringBuilder("device." + id + ".owner=" + BEN + "\ndevice." + id + ".type=" + type
                + "\ndevice." + id + ".combination=5");
        // Extras are bare "key=value" suffixes; the loop adds the "device.<id>." prefix to each.
        for (String line : more) {
            lines.append("\ndevice.").append(id).append('.').append(line);
        }
        return lines.toString();
    }

    /** Chooses the device as LoginActivity does and opens the main screen with the app's intent. */
    private static Activity open(String id) throws Exception {
        // Finds the device with the given ID in the cloud's current list and hands it to
        // AppDelegate as the photon. If no ID matches, the photon set earlier (by the log-in)
        // stays.
        for (ParticleDevice device : ParticleCloudSDK.getCloud().getDevices()) {
            if (device.getID().equals(id)) {
                AppDelegate.getInstance(StandIns.context()).setPhoton(device);
            }
        }
        return StandIns.launch(new Intent(StandIns.context(), MainActivity.class));
    }

    /**
     * Taps the positive button of the newest dialog, which must be an androidx AlertDialog, then
     * settles so the confirmed command and its reply run.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle();
    }

    @Test
    public void typeChoosesPanelIconsLockAndTheCommandOfEachHalf() throws Exception {
        // Logging in signs the cloud in and sets up the app; the screen it opens is finished
        // because each row opens its own.
        logIn(BEN).get().finish();
        // Each row: type, panel shown, closet-half or preset icon, lock shown, top command, bottom command.
        Object[][] rows = {
                {12, R.id.closet_layout, "closet_close", false, "4/0/17", "4/0/2"},
                {14, R.id.closet_layout, "left_arrow", true, "4/0/2", "4/0/17"},
                {20, R.id.closet_layout, "hanger_close", true, null, null},
                {23, R.id.closet_layout, "office_close", true, "4/0/20", "4/0/19"},
                {15, R.id.closet_layout, "bed_up", true, "6/0/4", "6/0/5"},
                {16, R.id.preset_layout, "slim_closet", true, null, null},
                {8, R.id.preset_layout, "closet_icon", false, null, null}};
        for (Object[] row : rows) {
            String id = String.format("a000000000000000000000%02d", (Integer) row[0]);
            devices(unit(id, (Integer) row[0]));
            Activity main = open(id);
            // With nothing cached for this ID, opening the screen reads the type from the device
            // and stores it as decimal text.
            assertEquals(row[0].toString(), cached(".type"));
            assertTrue(shown(main, (Integer) row[1]));
            // Which icon is checked depends on the panel: closeIcon on the closet panel,
            // closetIcon on the preset panel.
            assertEquals(row[2], image(main, row[1].equals(R.id.closet_layout) ? R.id.closeIcon : R.id.closetIcon));
            assertEquals(row[3], shown(main, R.id.lockButton));
            // Types 20, 16 and 8 have no half commands, so their rows skip the taps.
            if (row[4] != null) {
                int before = sent().size();
                // A y of 0.25 on bottomClosetButton lands in the top half; the row's top command
                // is then expected to come back with result 0, because the unit has no fault.
                tap(main, R.id.bottomClosetButton, 0.5f, 0.25f);
                if (row[0].equals(15)) {
                    // The cloud bed lifts only once the user confirms.
                    assertEquals(main.getString(R.string.cb_alert_message), dialog());
                    // Before the user confirms, the cloud bed has sent nothing new.
                    assertEquals(before, sent().size());
                    yes();
                }
                assertEquals(row[4] + " = 0", lastSent());
                assertEquals("top_closet_on", image(main, R.id.topClosetButton));
                tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);
                assertEquals(row[5] + " = 0", lastSent());
                assertEquals("bottom_closet_on", image(main, R.id.bottomClosetButton));
            }
            main.finish();
        }
        // A cached type is used as it is, without asking the device.
        devices(unit(A, 8));
        dataset().put(A + ".type", "12");
        // The earlier type-8 row may already have logged "1/0/1 = 8". The test therefore counts
        // type reads before opening, and an unchanged count afterwards shows the cached 12 was
        // used.
        int asked = Collections.frequency(sent(), "1/0/1 = 8");
        Activity main = open(A);
        assertTrue(shown(main, R.id.closet_layout));
        assertEquals(asked, Collections.frequency(sent(), "1/0/1 = 8"));
    }

    @Test
    public void moveErrorCodesShowTheirDialog() throws Exception {
        logIn(BEN).get().finish();
        devices(unit(A, 8));
        Activity main = open(A);
        // Each row: fault code, tap x on the presets images (bedroom, living, closet), expected message.
        Object[][] rows = {
                {-12, 0.9f, main.getString(R.string.bedErrorNotEnoughSpace)},
                {-10, 0.9f, "Can't move your bed. Please contact Ori support and mention error code HB1. You can unplug the system and push the bed in the meantime."},
                {-44, 0.9f, "Please make sure you have the latest app version."},
                {-19, 0.5f, main.getString(R.string.systemNotZeroed)},
                {-16, 0.5f, "Can't move your bed. Please contact Ori support and mention error code HA2. You can unplug and push the system in the meantime."},
                {-11, 0.5f, main.getString(R.string.systemInUseMessage)},
                {-12, 0.1f, main.getString(R.string.presetNotSetUpMessage)},
                {-17, 0.1f, null},
                {-18, 0.5f, null}};
        for (Object[] row : rows) {
            // Each row reloads the unit with that fault. The x of 0.9, 0.5 or 0.1 on the presets
            // image picks bedroom, living or closet.
            devices(unit(A, 8, "fault=" + row[0]));
            tap(main, R.id.closetButton, (Float) row[1], 0.3f);
            // The command is answered with the configured fault code, whatever the command was.
            assertTrue(lastSent().endsWith(" = " + row[0]));
            assertEquals(row[2], dialog());
            // A row with a null message expects no dialog, so there is nothing to dismiss before
            // the next row reads the latest dialog.
            if (row[2] != null) {
                dismiss();
            }
        }
        // -18 means the couch is already there.
        assertEquals("btn_living_on", image(main, R.id.livingButton));

        // The cloud bed's own handlers: -17 shows the couch moving, -11 the bed in motion.
        devices(unit(B, 15, "fault=-17"));
        // B is a cloud bed (type 15). A tap on the bottom half at 0.75 needs no confirmation,
        // unlike the top half in the first test.
        main = open(B);
        tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);
        assertNull(dialog());
        assertTrue(shown(main, R.id.closetOpenActiveLabel));
        assertEquals(main.getString(R.string.transforming), text(main, R.id.closetOpenActiveLabel));
        devices(unit(B, 15, "fault=-11"));
        tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);
        assertEquals(main.getString(R.string.bedErrorSystemInMotion), dialog());
        dismiss();

        // Offline: the cloud's refusal and the Wi-Fi-off icon.
        CloudStandIn.setOnline(B, false);
        // Settling lets the screen pick up the offline status before the tap.
        StandIns.settle();
        tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);
        assertEquals("Device " + B + " is offline", dialog());
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
    }

    @Test
    public void wrongTypeCodesSwitchThePanelAndReadTheTypeAgain() throws Exception {
        logIn(BEN).get().finish();
        // The cache says a bed system (8) but the device is a lockable closet (13).
        devices(unit(A, 13, "fault=-20"));
        // The cache wins over the device when the screen opens, so the preset panel shows even
        // though the unit is type 13.
        dataset().put(A + ".type", "8");
        Activity main = open(A);
        tap(main, R.id.closetButton, 0.9f, 0.3f);          // bedroom: handleBedResult -20
        assertEquals("13", cached(".type"));
        assertTrue(shown(main, R.id.closet_layout));
        assertEquals("left_arrow", image(main, R.id.closeIcon));

        // The panel is now the closet one, so the next tap goes to its bottom half and meets the
        // -26 handler.
        devices(unit(A, 8, "fault=-26"));
        tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);  // closet: handleClosetResult -26
        assertEquals("8", cached(".type"));
        assertTrue(shown(main, R.id.preset_layout));

        devices(unit(A, 12, "fault=-21"));
        tap(main, R.id.closetButton, 0.5f, 0.3f);          // living: handleLivingRoomResult -21
        assertEquals("12", cached(".type"));
        assertTrue(shown(main, R.id.closet_layout));

        devices(unit(A, 8, "fault=-5"));
        // The event goes through the UI thread and puts the screen on the cloud bed's panel, so
        // the bottom-half tap runs the bed-down handler.
        main.runOnUiThread(() -> ((MainActivity) main).oriSystemEventHandler("ori/r/system_type", "15"));
        StandIns.settle();
        tap(main, R.id.bottomClosetButton, 0.5f, 0.75f);  // bed down: handleBedDownResult -5
        assertEquals("8", cached(".type"));
        assertTrue(shown(main, R.id.preset_layout));
        assertNull(dialog());
    }

    @Test
    public void resultsOfPresetsSettingsAndChangeLockAreHandled() throws Exception {
        MainActivity main = logIn(BEN).get();
        // Each pair is a presets result code and the type to cache first; a type of 0 keeps the
        // cached type. For example, {5, 13} caches 13, returns 5 and expects the left-closet
        // toast.
        int[][] toasts = {{1, 0}, {5, 13}, {6, 13}, {5, 15}, {6, 23}, {5, 12}};
        String[] expected = {"Successfully set closet preset.", "Successfully set left closet preset.",
                "Successfully set right closet preset.", "Successfully set bed up lights.",
                "Successfully set office open preset.", "Successfully set closet close preset."};
        for (int i = 0; i < toasts.length; i++) {
            if (toasts[i][1] != 0) {
                dataset().put(MainScreenTest.BEN_DEVICE + ".type", String.valueOf(toasts[i][1]));
            }
            presetsReturn(main, toasts[i][0]);
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
        }
        // Wrong system: the panels flip, then the type is read from the device again.
        dataset().put(MainScreenTest.BEN_DEVICE + ".type", "8");
        // With type 8 cached, result 7 should read the type again; the count of "1/0/1 = 13" rises
        // by exactly one, and that reply moves the screen to the closet panel.
        int asked = Collections.frequency(sent(), "1/0/1 = 13");
        presetsReturn(main, 7);
        assertEquals(asked + 1, Collections.frequency(sent(), "1/0/1 = 13"));
        assertTrue(shown(main, R.id.closet_layout));
        presetsReturn(main, Activity.RESULT_OK);
        main.findViewById(R.id.profile_icon).performClick();
        // The profile screen and ChangeLock are both started for a result; answering each with
        // RESULT_OK keeps the screen open.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        main.findViewById(R.id.lockButton).performLongClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Your lock combination has been updated.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Results that finish the screen: CANCELED from presets, FIRST_USER from ChangeLock and
        // CANCELED from the profile. A fresh MainActivity is launched after each for the next
        // check.
        presetsReturn(main, Activity.RESULT_CANCELED);
        assertTrue(main.isFinishing());
        main = (MainActivity) StandIns.launch(new Intent(StandIns.context(), MainActivity.class));
        main.findViewById(R.id.lockButton).performLongClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(main.isFinishing());
        main = (MainActivity) StandIns.launch(new Intent(StandIns.context(), MainActivity.class));
        main.findViewById(R.id.profile_icon).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /**
     * A touch on the top half with 1300 as touch()'s last argument starts the presets screen for a
     * result; the test feeds it resultCode with no data and lets the reply settle.
     */
    private static void presetsReturn(MainActivity main, int resultCode) {
        touch(main, R.id.bottomClosetButton, 0.5f, 0.25f, 1300);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, resultCode, null);
        StandIns.settle();
    }

    @Test
    public void lockButtonFollowsTheCachedAndTheLiveCombinations() throws Exception {
        ActivityController<MainActivity> controller = logIn(ANN);
        MainActivity main = controller.get();
        String prompt = main.getString(R.string.lockModeMessageBody);
        // ANN's log-in shows the lock-mode prompt once.
        assertEquals(prompt, dialog());
        dismiss();
        // The prompt comes only with a changed reading: not again when the screen comes back.
        controller.pause().stop().restart().start().resume();
        StandIns.settle();
        assertEquals(1, Collections.frequency(shownMessages(), prompt));
        // No combination at all: the offer to set one, and yes opens ChangeLock.
        int calls = sent().size();
        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        assertEquals(calls, sent().size());
        assertEquals(main.getString(R.string.lockModePressedMessage), dialog());
        yes();
        assertEquals(ChangeLock.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The cache says unlocked, the device is locked: -30 shows it locked and reads the state again.
        main.finish();
        // The extra owner line makes ANN the owner. Type 13 is cached, and nothing cached shows
        // the lock as unlocked.
        devices(unit(A, 13, "owner=" + ANN));
        dataset().put(A + ".type", "13");
        main = (MainActivity) open(A);
        assertEquals("unlocked", image(main, R.id.lockButton));
        devices(unit(A, 13, "owner=" + ANN, "locked=true"));
        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        // The lock command meets -30, the state read (1/0/9) then answers the combination 5, and
        // the screen shows the lock as locked.
        assertTrue(sent().contains("1/0/12 = -30"));
        assertEquals("1/0/9 = 5", lastSent());
        assertEquals("locked", image(main, R.id.lockButton));
        // The cache says locked, the device is not: -31 shows it unlocked.
        devices(unit(A, 13, "owner=" + ANN));
        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        // After -31 the state read answers 65535, and the lock shows as unlocked.
        assertEquals("1/0/9 = 65535", lastSent());
        assertEquals("unlocked", image(main, R.id.lockButton));
        assertTrue(sent().contains("1/0/13 = -31"));

        // Offline: locking falls back to the cached state quietly, unlocking says why it failed.
        CloudStandIn.setOnline(A, false);
        StandIns.settle();
        // Offline, the cached state says unlocked, so this tap tries to lock and fails without a
        // dialog.
        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        assertNull(dialog());
        // Caching combination 5 makes the next tap an unlock attempt, which fails with a dialog.
        dataset().put(A + ".lc", "5");
        main.findViewById(R.id.lockButton).performClick();
        StandIns.settle();
        assertTrue(dialog().startsWith("Unable to unlock system."));
    }

    @Test
    public void offlineDeviceIsAskedAgainEveryTenSeconds() throws Exception {
        logIn(BEN).get().finish();
        // devices() joins both units' lines with newlines, so both devices start offline.
        devices(unit(A, 13, "online=false"), unit(B, 14, "online=false", "combination=7"));
        // No cached type: the default panel until the type can be read.
        Activity main = open(A);
        // Without a cached type, the preset panel shows and the lock stays hidden.
        assertTrue(shown(main, R.id.preset_layout));
        assertFalse(shown(main, R.id.lockButton));
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
        CloudStandIn.setOnline(A, true);
        StandIns.settle();
        assertEquals("ic_network_wifi_3x_vector", image(main, R.id.wifi_image));
        // Going online only changes the Wi-Fi icon. The type is read on the next ten-second retry,
        // which idleFor runs, and that switches the panel and shows the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIns.settle();
        assertEquals("13", cached(".type"));
        assertTrue(shown(main, R.id.closet_layout));
        assertTrue(shown(main, R.id.lockButton));

        // A cached lockable type but no cached combination: the lock state is read again later.
        main.finish();
        dataset().put(B + ".type", "14");
        main = open(B);
        // While B is offline, no combination read has been answered.
        assertFalse(sent().contains("1/0/10 = 7"));
        CloudStandIn.setOnline(B, true);
        StandIns.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIns.settle();
        // After the retry, B answers combination 7 (1/0/10) and state 65535 (1/0/9); 7 ends up
        // cached under .plc.
        assertTrue(sent().containsAll(List.of("1/0/10 = 7", "1/0/9 = 65535")));
        assertEquals("7", cached(".plc"));
    }

    @Test
    public void eventsKeepTheCachedCombinationsTypeAndStyling() {
        MainActivity main = logIn(BEN).get();
        // Traced by row: lock 33 sets both .lc and .plc to 33; unlock keeps .plc at 44 and sets
        // .lc to 65535; lcu while unlocked changes .plc only.
        String[][] events = {
                // event, data, expected .lc, .plc, lock image
                {"ori/p/lock", "33", "33", "33", "locked"},
                {"ori/p/lcu", "44", "44", "44", "locked"},
                {"ori/p/unlock", "44", "65535", "44", "unlocked"},
                {"ori/p/lcu", "55", "65535", "55", "unlocked"}};
        for (String[] event : events) {
            main.oriSystemEventHandler(event[0], event[1]);
            assertEquals(event[2], cached(".lc"));
            assertEquals(event[3], cached(".plc"));
            assertEquals(event[4], image(main, R.id.lockButton));
        }
        // The auto-button event shows the closet's moving label, and motor stop hides it and
        // leaves the bottom half off.
        main.oriSystemEventHandler("ori/p/auto/button", "closet");
        assertTrue(shown(main, R.id.closetOpenActiveLabel));
        main.oriSystemEventHandler("ori/p/motor/stop", "");
        assertFalse(shown(main, R.id.closetOpenActiveLabel));
        assertEquals("bottom_closet_off", image(main, R.id.bottomClosetButton));

        // A system-type event caches the new type and switches panels at once; type 8 hides the
        // lock.
        main.oriSystemEventHandler("ori/p/system_type", "8");
        assertEquals("8", cached(".type"));
        assertTrue(shown(main, R.id.preset_layout));
        assertFalse(shown(main, R.id.lockButton));
        main.oriSystemEventHandler("ori/p/bed/moving", "out");
        assertTrue(shown(main, R.id.bedroomActiveLabel));
        main.oriSystemEventHandler("ori/p/bed/stop", "out");
        assertFalse(shown(main, R.id.bedroomActiveLabel));
        assertEquals("btn_bedroom_on", image(main, R.id.bedroomButton));

        // An offline status turns the bedroom button off and shows Wi-Fi off. An unrelated ori
        // event leaves that icon as it is, while a lights event moves the slider to 12 and shows
        // the device online again.
        main.oriSystemEventHandler("spark/status", "offline");
        assertEquals("btn_bedroom_off", image(main, R.id.bedroomButton));
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
        main.oriSystemEventHandler("ori/p/other", "1");
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
        main.oriSystemEventHandler("ori/p/lights/set", "128");
        assertEquals(12, slider(main));
        assertEquals("ic_network_wifi_3x_vector", image(main, R.id.wifi_image));
    }

    @Test
    public void logoutMessageLogsOutAndAnEmptyOneShowsNothing() {
        // The first message carries true and is set before log-in. It shows after log-in even
        // though the message is replaced at once, and dismissing it logs out, finishes the screen
        // and clears the photon.
        StandIns.start().setMessage("A6", "Account closed", "Please sign in again.", true);
        MainActivity main = logIn(BEN).get();
        StandIns.server.setMessage("A6", "", "Nothing to say", false);
        assertEquals("Please sign in again.", dialog());
        dismiss();
        assertTrue(main.isFinishing());
        assertFalse(ParticleCloudSDK.getCloud().isLoggedIn());
        assertNull(AppDelegate.getInstance(StandIns.context()).getPhoton());

        // After log-in, the replaced message with an empty second field and false shows nothing.
        main = logIn(BEN).get();
        assertNull(dialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void lightsSnapFailAndHoldThePresetsWhilePending() throws Exception {
        MainActivity main = logIn(BEN).get();
        SeekBar bar = main.findViewById(R.id.brightness_slider);
        // The usable track excludes padding. A tap fraction of (paddingLeft + width × 2.4 / 25) /
        // getWidth lands 2.4 of 25 along the track, which snaps to 0; 23.4 of 25 snaps to 250 and
        // selects the full-light button.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Released near an end, the slider snaps: 2 of 25 to off, 23 to full.
        tap(main, R.id.brightness_slider, (bar.getPaddingLeft() + width * 2.4f / 25) / bar.getWidth(), 0.5f);
        assertEquals("5/1/0/ = 0", lastSent());
        tap(main, R.id.brightness_slider, (bar.getPaddingLeft() + width * 23.4f / 25) / bar.getWidth(), 0.5f);
        assertEquals("5/1/250/ = 250", lastSent());
        assertTrue(main.findViewById(R.id.fullLightButton).isSelected());

        // While a light command is pending, a preset tap is ignored.
        touch(main, R.id.medLightButton, 0.5f, 0.5f, 0);
        // The preset touch comes while the medium-light command is pending, so after settling only
        // the light command, 120, has been answered.
        touch(main, R.id.bottomClosetButton, 0.5f, 0.75f, 0);
        StandIns.settle();
        assertEquals("5/1/120/ = 120", lastSent());

        // Offline: the slider falls back and the lights error shows.
        CloudStandIn.setOnline(MainScreenTest.BEN_DEVICE, false);
        StandIns.settle();
        // Offline, the full-light tap shows the lights error, puts the slider back at 0 and shows
        // Wi-Fi off.
        tap(main, R.id.fullLightButton, 0.5f, 0.5f);
        assertEquals(main.getString(R.string.lightsErrorMessage), dialog());
        assertEquals(0, slider(main));
        assertEquals("ic_signal_wifi_off_3x_vector", image(main, R.id.wifi_image));
    }
}
