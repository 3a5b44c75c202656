/*
 * Walks the Particle device setup screens, starting from the app's settings or from a login with
 * no devices, follows each started activity with StandIns.follow and checks where the flow ends.
 * click idles the main looper before clicking and settles afterwards, and pick fills a ListView
 * and taps a row. finishSetup chains the device row, the network row, connecting, naming and the
 * app's LoginActivity until the next screen opens. The second test describes its cloud as
 * key=value text: a device ready for setup, its network, and an account whose login asks for a
 * one-time code. The third test keeps the cloud busy with a latch so it can cancel while
 * connecting.
 */
package com.dalravio.ori;

import static com.dalravio.ori.PresetsTest.logInWith;
import static com.dalravio.ori.Screen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.particle.android.sdk.accountsetup.CreateAccountActivity;
import io.particle.android.sdk.accountsetup.TwoFactorActivity;
import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.ui.ConnectingActivity;
import io.particle.android.sdk.devicesetup.ui.DiscoverDeviceActivity;
import io.particle.android.sdk.devicesetup.ui.SuccessActivity;
import io.particle.android.sdk.utils.Async;

import java.util.concurrent.CountDownLatch;

/** Setting up a new system through the setup library, from settings and from a login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * The id that setting up from settings is expected to produce, checked both as the stored
     * new-device entry and as the device chosen afterwards.
     */
    private static final String NEW_DEVICE = "e00fce680a1b2c3d4e5f0004";
    /**
     * The device marked ready for setup in the second test's description.
     */
    private static final String FRESH = "e00fce680a1b2c3d4e5f0009";

    /** Clicks a view of the setup screens (their clicks pass once the main thread has idled). */
    private static void click(Activity activity, int id) {
        // Idling first runs the tasks the setup screens posted, which must be done before their
        // click handlers act. Settling afterwards lets the calls the click started complete.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        StandIns.settle();
    }

    private static Activity pick(Activity list, int position) {
        ListView view = list.findViewById(android.R.id.list);
        // Creates the row views, since Robolectric does not lay out list rows by itself and
        // getChildAt would otherwise give null.
        shadowOf(view).populateItems();
        // The row view, position and id are passed together, with the position used as the id.
        view.performItemClick(view.getChildAt(position), position, position);
        return StandIns.follow(list);
    }

    /** From the device list to the app's main screen: network, connecting, naming, login. */
    private static Activity finishSetup(Activity discover, String name) {
        // Taps the first device row, then the second row of the network list that opens.
        Activity connecting = pick(pick(discover, 0), 1);
        Activity success = StandIns.follow(connecting);
        // The name typed here becomes the cloud device's name, as the first test checks.
        Screen.type(success, R.id.device_name, name);
        click(success, R.id.action_done);
        Activity login = StandIns.follow(success);
        // Setup ends at the app's LoginActivity, which then opens the next screen by itself.
        assertEquals(LoginActivity.class, login.getClass());
        return StandIns.follow(login);
    }

    @Test
    public void setupFromSettingsAddsTheSystemAndLoginPicksIt() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        main.findViewById(R.id.profile_icon).performClick();
        Activity settings = StandIns.follow(main);
        settings.findViewById(R.id.setupSystem).performClick();
        Activity discover = StandIns.follow(settings);
        assertEquals(DiscoverDeviceActivity.class, discover.getClass());

        Activity next = finishSetup(discover, "Guest bed");
        assertEquals(MainActivity.class, next.getClass());
        AppDelegate delegate = AppDelegate.getInstance(next);
        // The new device's id is stored under newDeviceKey, and the login then picks that device.
        assertEquals(NEW_DEVICE, delegate.getDataset(next).get(next.getString(R.string.newDeviceKey)));
        assertEquals(NEW_DEVICE, delegate.getPhoton().getID());
        assertEquals("Guest bed", delegate.getPhoton().getName());
    }

    @Test
    public void setupFromLoginWithoutDevicesPassesTheAccountScreensWithoutCloudToken() throws Exception {
        // One device ready for setup with a single network, plus an account whose cloud login asks
        // for a one-time code.
        Activity login = logInWith("ben@example.com", "Maple-Leaf-77",
                "device." + FRESH + ".type=8\ndevice." + FRESH + ".setup=true\n"
                + "device." + FRESH + ".networks=BenNet\n"
                + "account.ben@example.com.password=Maple-Leaf-77\naccount.ben@example.com.otp=482913\n");
        // No devices: the login form starts setup; logging out of the cloud leads to the account screens.
        assertEquals(DiscoverDeviceActivity.class, login.getClass());
        click(login, R.id.action_log_out);
        assertFalse(ParticleCloudSDK.getCloud().isLoggedIn());
        Activity create = StandIns.follow(login);
        assertEquals(CreateAccountActivity.class, create.getClass());
        ((CompoundButton) create.findViewById(R.id.companyAccount)).setChecked(true);
        // Checking the company box shows the company field.
        assertEquals(View.VISIBLE, create.findViewById(R.id.company).getVisibility());
        // This link goes to the cloud login instead of creating an account.
        click(create, R.id.already_have_an_account_text);

        Activity cloudLogin = StandIns.follow(create);
        Screen.type(cloudLogin, R.id.email, "ben@example.com");
        Screen.type(cloudLogin, R.id.password, "Maple-Leaf-77");
        click(cloudLogin, R.id.action_log_in);
        Activity twoFactor = StandIns.follow(cloudLogin);
        assertEquals(TwoFactorActivity.class, twoFactor.getClass());
        // The recover link only shows a dialog with the recovery text; the screen stays.
        click(twoFactor, R.id.recover_auth);
        assertEquals(twoFactor.getString(R.string.setup_recover_text), dialog());
        Screen.type(twoFactor, R.id.verificationCode, "000000");
        click(twoFactor, R.id.action_verify);
        // A code that does not match the account's is refused with a toast, and the screen stays
        // for another try.
        assertEquals("Invalid two-factor code", ShadowToast.getTextOfLatestToast());
        Screen.type(twoFactor, R.id.verificationCode, "482913");
        click(twoFactor, R.id.action_verify);

        // A network typed in by hand; the secure switch shows the password field.
        Activity networks = pick(StandIns.follow(twoFactor), 0);
        // Manual entry is started for a result, so the request is only peeked: follow can still
        // open it and receiveResult can match it.
        click(networks, R.id.action_manual_network_entry);
        Intent request = shadowOf(networks).peekNextStartedActivityForResult().intent;
        Activity manual = StandIns.follow(networks);
        ((CompoundButton) manual.findViewById(R.id.network_requires_password)).setChecked(true);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.password).getVisibility());
        click(manual, R.id.action_connect);
        // Connecting with an empty network name puts an error on the field instead of finishing.
        assertNotNull(((EditText) manual.findViewById(R.id.network_name)).getError());
        Screen.type(manual, R.id.network_name, "BenHidden");
        click(manual, R.id.action_connect);
        // Hands the manual screen's result code and data back to the network list by hand.
        shadowOf(networks).receiveResult(request, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        // Two hops from the network list reach the success screen.
        Activity success = StandIns.follow(StandIns.follow(networks));
        assertEquals(SuccessActivity.class, success.getClass());
        click(success, R.id.action_done);

        // Two more hops from success reach the main screen, with the set-up device chosen.
        Activity main = StandIns.follow(StandIns.follow(success));
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(FRESH, AppDelegate.getInstance(main).getPhoton().getID());
    }

    @Test
    public void newAccountRescanAndCancelledConnecting() throws Exception {
        // No login here, because this test creates its own account.
        StandIns.start();
        Activity create = StandIns.launch(new Intent(StandIns.context(), CreateAccountActivity.class));
        // nanoTime makes the address new on each run, so account creation never finds an existing
        // user.
        Screen.type(create, R.id.email, "setup-" + System.nanoTime() + "@example.com");
        Screen.type(create, R.id.password, "Pine-Cone-31");
        Screen.type(create, R.id.verify_password, "Pine-Cone-32");
        // Mismatched passwords put an error on the confirm field and keep the screen.
        click(create, R.id.action_create_account);
        assertNotNull(((EditText) create.findViewById(R.id.verify_password)).getError());
        Screen.type(create, R.id.verify_password, "Pine-Cone-31");
        click(create, R.id.action_create_account);
        Activity discover = StandIns.follow(create);
        // Creating the account also logs in to the cloud.
        assertTrue(ParticleCloudSDK.getCloud().isLoggedIn());

        Activity networks = pick(discover, 0);
        ListView list = networks.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Rescanning must list the same three networks again.
        click(networks, R.id.action_rescan);
        assertEquals(3, ((ListView) networks.findViewById(android.R.id.list)).getAdapter().getCount());

        // Cancel while still connecting (the cloud busy with an earlier call): no success screen.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks until the latch is released, keeping the cloud busy. Its success and failure
        // callbacks do nothing.
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, Void>() {
            @Override
            public Void callApi(ParticleCloud cloud) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(ParticleCloudException e) {
            }
        });
        list = networks.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Built straight from the started intent rather than with follow, so cancel can be pressed
        // before anything settles.
        Activity connecting = Robolectric.buildActivity(ConnectingActivity.class,
                shadowOf(networks).getNextStartedActivity()).setup().get();
        connecting.findViewById(R.id.action_cancel).performClick();
        // Releases the latch only after cancel, so the busy call ends after the screen was already
        // cancelled.
        busy.countDown();
        StandIns.settle();
        assertTrue(connecting.isFinishing());
        assertNull(shadowOf(connecting).getNextStartedActivity());
    }
}
