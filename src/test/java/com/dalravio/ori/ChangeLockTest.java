package com.dalravio.ori;

import static com.dalravio.ori.PresetsTest.lastSent;
import static com.dalravio.ori.PresetsTest.logInWith;
import static com.dalravio.ori.Screen.dialog;
import static com.dalravio.ori.Screen.dismiss;
import static com.dalravio.ori.Screen.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.particle.android.sdk.cloud.CloudStandIn;
import io.particle.android.sdk.cloud.ParticleCloudSDK;

/** Changing the lock combination in ChangeLock, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLockTest {
    /**
     * Every device description and dataset key here uses this id. The first test's default login
     * also resolves to it, as its ".plc" assertion shows.
     */
    private static final String ID = "e00fce680a1b2c3d4e5f0003";

    /**
     * Writes one key=value line per property: type, owner, combination and locked flag. Login
     * copies the combination 27 into "<id>.lc", which the second test checks before pressing
     * anything.
     */
    private static String device(String type, boolean locked) {
        return "device." + ID + ".type=" + type + "\ndevice." + ID + ".owner=ben@example.com\n"
                + "device." + ID + ".combination=27\ndevice." + ID + ".locked=" + locked + "\n";
    }

    /** ChangeLock as MainActivity starts it from the lock button (no settling). */
    private static Activity openChangeLock(Activity main) {
        // Builds a new instance on each call, so a test can open ChangeLock again after an earlier
        // instance has finished.
        return Robolectric.buildActivity(ChangeLock.class, new Intent(main, ChangeLock.class)).setup().get();
    }

    /**
     * Clicks in the order given, and that order is the combination, so swapping two ids changes
     * the value sent.
     */
    private static void press(Activity lock, int... buttons) {
        for (int button : buttons) {
            lock.findViewById(button).performClick();
        }
    }

    @Test
    public void longPressOnLockSetsNewCombinationAndMainToastsIt() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        // A long click, not a plain click, starts ChangeLock for a result. The request is only
        // peeked, so follow can still open it and receiveResult can match it later.
        main.findViewById(R.id.lockButton).performLongClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity lock = StandIns.follow(main);

        // bottom right, bottom left, top right, top left: 3,2,1,0 -> 0b11100100
        press(lock, R.id.buttonFour, R.id.buttonThree, R.id.buttonTwo, R.id.buttonOne);
        lock.findViewById(R.id.setButton).performClick();
        StandIns.settle();
        // 0b11100100 is 228, which is the last field of the message sent.
        assertEquals("1/0/11/228", lastSent());
        // The new combination is saved as the previous-combination entry as well as sent.
        assertEquals("228", AppDelegate.getInstance(main).getDataset(main).get(ID + ".plc"));
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());

        // Robolectric does not pass the child's result back on its own, so RESULT_OK is handed to
        // main here, and that triggers the toast.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Your lock combination has been updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourButtonEntryFillsInOrderResetsAndStoresLockedCombination() throws Exception {
        Activity main = logInWith("ben@example.com", "Maple-Leaf-77", device("13", true));
        Dataset dataset = AppDelegate.getInstance(main).getDataset(main);
        assertEquals("27", dataset.get(ID + ".lc"));
        Activity lock = openChangeLock(main);
        View set = lock.findViewById(R.id.setButton);
        // Type 13 uses the four-button layout, so the fifth button is hidden.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonFive).getVisibility());

        press(lock, R.id.buttonTwo, R.id.buttonFour, R.id.buttonOne);
        // Set stays hidden after three presses. The three display slots fill in press order and
        // the fourth slot stays hidden.
        assertEquals(View.INVISIBLE, set.getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonDisplayFour).getVisibility());
        assertEquals(R.drawable.top_right, drawable(lock, R.id.buttonDisplayOne));
        assertEquals(R.drawable.bottom_right, drawable(lock, R.id.buttonDisplayTwo));
        assertEquals(R.drawable.top_left, drawable(lock, R.id.buttonDisplayThree));

        lock.findViewById(R.id.resetButton).performClick();
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.buttonDisplayOne).getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.resetButton).getVisibility());

        // 2,0,3,1 -> 0b10001101; a fifth press is ignored.
        press(lock, R.id.buttonThree, R.id.buttonOne, R.id.buttonFour, R.id.buttonTwo, R.id.buttonFour);
        // Four presses show Set, and the ignored fifth press leaves slot four with the fourth
        // press's image.
        assertEquals(View.VISIBLE, set.getVisibility());
        assertEquals(R.drawable.bottom_left, drawable(lock, R.id.buttonDisplayOne));
        assertEquals(R.drawable.top_right, drawable(lock, R.id.buttonDisplayFour));
        set.performClick();
        StandIns.settle();
        // 0b10001101 is 141.
        assertEquals("1/0/11/141", lastSent());
        // Locked: the current combination follows, as does the previous one.
        assertEquals("141", dataset.get(ID + ".lc"));
        assertEquals("141", dataset.get(ID + ".plc"));
    }

    @Test
    public void threeButtonTypesUseButtonFiveAndTheirOwnImages() throws Exception {
        Activity main = logInWith("ben@example.com", "Maple-Leaf-77", device("16", false));
        Dataset dataset = AppDelegate.getInstance(main).getDataset(main);
        // Both types run on the same login: the dataset type is rewritten before each open, and
        // each pass expects the same layout and message.
        for (String type : new String[] {"16", "17"}) {
            dataset.put(ID + ".type", type);
            Activity lock = openChangeLock(main);
            // The type is the assertion message, so a failure names the type that broke.
            assertEquals(type, View.INVISIBLE, lock.findViewById(R.id.buttonTwo).getVisibility());
            assertEquals(type, View.INVISIBLE, lock.findViewById(R.id.buttonFour).getVisibility());
            assertEquals(type, View.VISIBLE, lock.findViewById(R.id.buttonFive).getVisibility());

            // top left, middle right, bottom left, middle right: 0,1,2,1 -> 0b00011001
            press(lock, R.id.buttonOne, R.id.buttonFive, R.id.buttonThree, R.id.buttonFive);
            assertEquals(type, R.drawable.top_left_3, drawable(lock, R.id.buttonDisplayOne));
            assertEquals(type, R.drawable.middle_right_3, drawable(lock, R.id.buttonDisplayTwo));
            assertEquals(type, R.drawable.bottom_left_3, drawable(lock, R.id.buttonDisplayThree));
            lock.findViewById(R.id.setButton).performClick();
            StandIns.settle();
            // 0b00011001 is 25; both types send the same value for the same presses.
            assertEquals(type, "1/0/11/25", lastSent());
        }
        // Unlocked: only the previous combination is stored.
        assertEquals("25", dataset.get(ID + ".plc"));
        assertEquals("65535", dataset.get(ID + ".lc"));
    }

    @Test
    public void failuresShowTheirDialogsAndWrongTypeCloses() throws Exception {
        // The app holds type 13 for a closet that has no lock (type 12): the device answers -5.
        Activity main = logInWith("ben@example.com", "Maple-Leaf-77", device("12", false));
        // Changed after login, so the type the app holds differs from the device's own.
        AppDelegate.getInstance(main).getDataset(main).put(ID + ".type", "13");
        Activity lock = openChangeLock(main);
        press(lock, R.id.buttonOne, R.id.buttonOne, R.id.buttonOne, R.id.buttonOne);

        lock.findViewById(R.id.setButton).performClick();
        StandIns.settle();
        // Four presses of the top-left button encode 0.
        assertEquals("1/0/11/0", lastSent());
        assertEquals(main.getString(R.string.possibleWrongSystemTypeMessage), dialog());
        // The screen stays until the dialog is dismissed, and dismissing it closes the screen as
        // cancelled.
        assertFalse(lock.isFinishing());
        dismiss();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());

        // The call itself fails (token no longer valid): the unexpected-error dialog, screen kept.
        lock = openChangeLock(main);
        press(lock, R.id.buttonOne, R.id.buttonOne, R.id.buttonOne, R.id.buttonOne);
        // Logging out of the cloud makes the next call fail.
        ParticleCloudSDK.getCloud().logOut();
        lock.findViewById(R.id.setButton).performClick();
        StandIns.settle();
        assertEquals(main.getString(R.string.unexpectedErrorMessage), dialog());
        dismiss();
        assertFalse(lock.isFinishing());

        // Offline: refused before the call, the screen stays.
        CloudStandIn.setOnline(ID, false);
        // The device is not asked: the offline check comes before any call.
        lock.findViewById(R.id.setButton).performClick();
        StandIns.settle();
        assertTrue(dialog().contains("offline"));
        // Set stays clickable so the user can try again.
        assertTrue(lock.findViewById(R.id.setButton).isClickable());

        // Cancel closes as cancelled; MainActivity then stays without a toast.
        lock.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
    }
}
