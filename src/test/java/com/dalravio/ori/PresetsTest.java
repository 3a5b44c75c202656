/*
 * Tests PresetsActivity's set button, light controls and result codes, opening the screen either
 * through MainActivity's long press or directly with the extras MainActivity would pass. The
 * device type is written into the dataset, or the devices file is rewritten through
 * StandIns.devices with fault or locked entries, to choose what the controller does. Each check
 * compares the commands sent, stripped of their replies, with the title, icon, dialog and result
 * code. Results are handed back to MainActivity through onActivityResult to check its toast or its
 * follow-up call.
 */
package com.dalravio.ori;

import static com.dalravio.ori.MainScreenTest.touch;
import static com.dalravio.ori.Screen.dialog;
import static com.dalravio.ori.Screen.dismiss;
import static com.dalravio.ori.Screen.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.particle.android.sdk.cloud.CloudStandIn;
import io.particle.android.sdk.cloud.ParticleCloudSDK;

/** Applying a preset in PresetsActivity, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    private static final String BEN_DEVICE = "e00fce680a1b2c3d4e5f0003";

    /** The "remote" arguments the stand-in controller received, in order. */
    static List<String> sent() {
        List<String> commands = new ArrayList<>();
        for (String call : StandIns.sent()) {
            // Drops the reply: "5/1/120/ = 120" becomes "5/1/120/". Every entry must contain " =
            // ", since otherwise lastIndexOf returns -1 and substring throws.
            commands.add(call.substring(0, call.lastIndexOf(" = ")));
        }
        return commands;
    }

    static String lastSent() {
        List<String> commands = sent();
        // Null when nothing has been sent yet.
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /** Logs in through the form with the Particle stand-in reading the given devices file. */
    static Activity logInWith(String email, String password, String devices) {
        // The property is set only for this login and is cleared in finally, even if login throws,
        // so later logins read the default devices.
        System.setProperty("particle.devices", StandIns.devicesFile(devices));
        try {
            return StandIns.logIn(email, password);
        } finally {
            System.clearProperty("particle.devices");
        }
    }

    /** PresetsActivity as MainActivity starts it for a long-pressed preset (no settling). */
    private static Activity openPreset(Activity main, int preset) {
        // Brightness 0 and the preset number as the title extra; the caller settles when it needs
        // the device's answers.
        Intent intent = new Intent(main, PresetsActivity.class)
                .putExtra(main.getString(R.string.brightnessIntent), 0)
                .putExtra(main.getString(R.string.titleIntent), preset);
        return Robolectric.buildActivity(PresetsActivity.class, intent).setup().get();
    }

    @Test
    public void longPressOnClosetOpenSetsPresetWithLightsAndMainToastsIt() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        // Ben's lockable closet (type 13, wall on the left) shows the closet panel; its lower half opens.
        touch(main, R.id.bottomClosetButton, 0.5f, 0.9f, 1300);
        // peek leaves the request in place for follow and keeps its intent so the result can be
        // delivered back below.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity presets = StandIns.follow(main);
        assertEquals(main.getString(R.string.openRightArrowPresetTitle),
                ((TextView) presets.findViewById(R.id.presets_title)).getText().toString());
        assertEquals(R.drawable.right_arrow, drawable(presets, R.id.preset_ori_logo));

        ((Switch) presets.findViewById(R.id.preset_switch)).setChecked(true);
        presets.findViewById(R.id.set_button).performClick();
        StandIns.settle();
        // With the switch on, the command carries "/256"; the same preset without it sends
        // "4/0/5", as in the table of the next test.
        assertEquals("4/0/5/256", lastSent());
        assertTrue(presets.isFinishing());

        // Passing the presets screen's result code to main makes main show the confirmation toast.
        shadowOf(main).receiveResult(request, shadowOf(presets).getResultCode(), null);
        assertEquals("Successfully set right closet preset.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandTitleIconAndConfirmationFollowPresetTypeAndWallSide() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        // Changing the dataset's type is enough to change the screen, because each case opens a
        // new PresetsActivity after writing the type.
        Dataset dataset = AppDelegate.getInstance(main).getDataset(main);
        // type, preset, command sent, title, icon, MainActivity's confirmation
        Object[][] cases = {
                {"13", 5, "4/0/18", R.string.closeLeftArrowPresetTitle, R.drawable.left_arrow, "left closet"},
                {"14", 5, "4/0/5", R.string.openLeftArrowPresetTitle, R.drawable.left_arrow, "left closet"},
                {"14", 6, "4/0/18", R.string.closeRightArrowPresetTitle, R.drawable.right_arrow, "right closet"},
                {"15", 5, "4/0/9/256", R.string.bedUpPresetText, R.drawable.bed_up, "bed up lights"},
                {"22", 6, "4/0/4/256", R.string.bedDownPresetText, R.drawable.bed_down, "bed down lights"},
                {"23", 5, "4/0/22", R.string.officeClosePresetText, R.drawable.office_close, "office close"},
                {"24", 6, "4/0/21", R.string.officeOpenPresetText, R.drawable.office_open, "office open"},
                {"20", 5, "4/0/18", R.string.closetClosePresetTitle, R.drawable.hanger_close, "closet close"},
                {"21", 6, "4/0/5", R.string.closetOpenPresetTitle, R.drawable.hanger_open, "closet open"},
                {"12", 5, "4/0/18", R.string.closetClosePresetTitle, R.drawable.closet_close, "closet close"},
                {"12", 6, "4/0/5", R.string.closetOpenPresetTitle, R.drawable.closet_open, "closet open"},
                {"18", 1, "4/0/5", R.string.closetPresetTitle, R.drawable.slim_closet, "closet preset"},
                {"12", 1, "4/0/5", R.string.closetPresetTitle, R.drawable.closet_icon, "closet preset"},
                {"19", 2, "4/0/4", R.string.couchPresetTitle, R.drawable.slim_couch, "living room"},
                {"12", 2, "4/0/4", R.string.couchPresetTitle, R.drawable.couch_icon, "living room"},
                {"12", 3, "4/0/9", R.string.bedroomPresetTitle, R.drawable.bed_icon, "bedroom"},
        };
        // For each case: the title and icon match, set sends the command, the result code is the
        // preset number, and main's toast names the preset.
        for (Object[] c : cases) {
            String label = "type " + c[0] + " preset " + c[1];
            dataset.put(BEN_DEVICE + ".type", (String) c[0]);
            Activity presets = openPreset(main, (Integer) c[1]);
            assertEquals(label, main.getString((Integer) c[3]),
                    ((TextView) presets.findViewById(R.id.presets_title)).getText().toString());
            assertEquals(label, (int) (Integer) c[4], drawable(presets, R.id.preset_ori_logo));
            presets.findViewById(R.id.set_button).performClick();
            StandIns.settle();
            assertEquals(label, c[2], lastSent());
            // The result code equals the preset number, for example 5 for the close-left case.
            assertEquals(label, (int) (Integer) c[1], shadowOf(presets).getResultCode());
            ((MainActivity) main).onActivityResult(1, shadowOf(presets).getResultCode(), null);
            assertTrue(label, ShadowToast.getTextOfLatestToast().contains((String) c[5]));
        }

        // Without the preset extra nothing is sent.
        int count = sent().size();
        Activity presets = Robolectric.buildActivity(PresetsActivity.class,
                new Intent(main, PresetsActivity.class)).setup().get();
        presets.findViewById(R.id.set_button).performClick();
        StandIns.settle();
        assertEquals(count, sent().size());
        assertFalse(presets.isFinishing());
    }

    @Test
    public void deviceCodesShowTheirDialogsAndWrongTypeReturnsToMain() throws Exception {
        // A lockable closet device (type 13) owned by Ben with combination 27; each code case
        // appends one more line to it.
        String closet = "device." + BEN_DEVICE + ".type=13\ndevice." + BEN_DEVICE + ".owner=ben@example.com\n"
                + "device." + BEN_DEVICE + ".combination=27\n";
        Activity main = logInWith("ben@example.com", "Maple-Leaf-77", closet);
        // One screen serves every code, since after each dialog the screen stays open and the set
        // button clickable again.
        Activity presets = openPreset(main, 5);
        Object[][] codes = {
                {"fault=-10", main.getString(R.string.presetGeneralError)},
                {"fault=-11", main.getString(R.string.presetInUseMessage)},
                {"fault=-12", main.getString(R.string.presetBedSpace)},
                {"fault=-19", main.getString(R.string.systemNotZeroed)},
                {"fault=-7", "Please make sure you have the latest app version."},
                {"locked=true", main.getString(R.string.systemLocked)},
        };
        for (Object[] code : codes) {
            // Replacing the devices file makes the next call fail with this code.
            StandIns.devices(closet + "device." + BEN_DEVICE + "." + code[0] + "\n");
            presets.findViewById(R.id.set_button).performClick();
            StandIns.settle();
            assertEquals((String) code[0], code[1], dialog());
            assertFalse(presets.isFinishing());
            assertTrue(presets.findViewById(R.id.set_button).isClickable());
            dismiss();
        }
        // Locked, the screen's lights get -30 too: the slider goes back to 0.
        touch(presets, R.id.medLightButtonPre, 0.5f, 0.5f, 0);
        StandIns.settle();
        // The stripped command shows only the level; the locked reply is seen in the dialog and in
        // the slider going back to 0.
        assertEquals("5/1/120/", lastSent());
        assertEquals(main.getString(R.string.systemLocked), dialog());
        assertEquals(0, ((SeekBar) presets.findViewById(R.id.brightness_slider_pre)).getProgress());
        dismiss();

        // Codes telling the preset does not fit the system end the screen with WRONG_SYSTEM_INT once
        // the dialog is dismissed; MainActivity then asks the device for its type again.
        for (String fault : new String[] {"-20", "-5"}) {
            StandIns.devices(closet + "device." + BEN_DEVICE + ".fault=" + fault + "\n");
            presets = openPreset(main, 5);
            presets.findViewById(R.id.set_button).performClick();
            StandIns.settle();
            assertEquals(fault, main.getString(R.string.possibleWrongSystemTypeMessage), dialog());
            assertFalse(fault, presets.isFinishing());
            dismiss();
            assertTrue(fault, presets.isFinishing());
            assertEquals(fault, 7, shadowOf(presets).getResultCode());
        }
        // Marks where the calls made after the result begin.
        int mark = sent().size();
        ((MainActivity) main).onActivityResult(1, 7, null);
        StandIns.settle();
        // Result 7 with request code 1 makes main send "1/0/1"; the type stays "13" because the
        // devices file still says so.
        assertTrue(sent().subList(mark, sent().size()).contains("1/0/1"));
        assertEquals("13", AppDelegate.getInstance(main).getDataset(main).get(BEN_DEVICE + ".type"));

        // The cloud refuses the call itself (token no longer valid): the connection dialog.
        presets = openPreset(main, 5);
        // Logging out of the cloud makes the call fail at the cloud, not at the device.
        ParticleCloudSDK.getCloud().logOut();
        presets.findViewById(R.id.set_button).performClick();
        StandIns.settle();
        assertEquals(main.getString(R.string.presetConnection), dialog());
        dismiss();

        // An offline device is refused before any call.
        CloudStandIn.setOnline(BEN_DEVICE, false);
        presets.findViewById(R.id.set_button).performClick();
        StandIns.settle();
        assertTrue(dialog().contains("offline"));
        assertFalse(presets.isFinishing());

        // Cancel leaves with RESULT_OK and no preset.
        presets.findViewById(R.id.cancel_button).performClick();
        assertTrue(presets.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(presets).getResultCode());
    }

    @Test
    public void lightSliderSendsLevelsFollowsEventsAndResetsOnFailure() throws Exception {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        Activity presets = openPreset(main, 5);
        SeekBar slider = presets.findViewById(R.id.brightness_slider_pre);

        touch(presets, R.id.medLightButtonPre, 0.5f, 0.5f, 0);
        StandIns.settle();
        assertEquals("5/1/120/", lastSent());
        assertEquals(12, slider.getProgress());

        touch(presets, R.id.fullLightButtonPre, 0.5f, 0.5f, 0);
        StandIns.settle();
        assertEquals("5/1/250/", lastSent());
        assertTrue(presets.findViewById(R.id.fullLightButtonPre).isSelected());

        // The slider itself: a released drag sends its level.
        slider.setProgress(7);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called directly:
        // progress 7 sends "5/1/70/".
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        StandIns.settle();
        assertEquals("5/1/70/", lastSent());

        // Lights set elsewhere reach the screen as the device's lights/set event.
        AppDelegate.getInstance(main).getPhoton().callFunction("remote", Collections.singletonList("5/1/200/"));
        StandIns.settle();
        assertEquals(20, slider.getProgress());

        // Offline: the slider goes back to 0 with the lights error.
        CloudStandIn.setOnline(BEN_DEVICE, false);
        // An offline device fails the drag, putting the slider back to 0 with the lights error.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        StandIns.settle();
        assertEquals(0, slider.getProgress());
        assertEquals(main.getString(R.string.lightsErrorMessage), dialog());
    }
}
