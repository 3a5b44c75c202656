/*
 * Tests SettingsActivity and HelpActivity as reached from the main screen after a login through
 * the form. Settings is opened by clicking the profile icon and following the started activity.
 * Saves and logout are checked through the result code, the device name, the cloud session and the
 * preferences. Help is checked by the text its support form shows before and after sending, and
 * the server's list of support messages is counted to prove whether a message went out.
 */
package com.dalravio.ori;

import static com.dalravio.ori.PresetsTest.logInWith;
import static com.dalravio.ori.PresetsTest.sent;
import static com.dalravio.ori.Screen.dialog;
import static com.dalravio.ori.Screen.dismiss;
import static com.dalravio.ori.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.particle.android.sdk.cloud.ParticleCloudSDK;

/** SettingsActivity and HelpActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    private static Activity openSettings(Activity main) {
        main.findViewById(R.id.profile_icon).performClick();
        // follow builds and returns the activity that the profile icon started.
        return StandIns.follow(main);
    }

    @Test
    public void profileIconOpensSettingsThatShowsTheAccountAndSystemAndSavesRenames() throws Exception {
        // A user of its own, as the rename stays in the AWS stand-in.
        String email = "settings-" + System.nanoTime() + "@example.com";
        StandIns.start().addConfirmedUser(email, "Birch-Bark-19", "Cleo Park", "+15555550103");
        String id = "e00fce680a1b2c3d4e5f0010";
        // The devices file supplies the unit name, type and Wi-Fi name that settings shows.
        Activity main = logInWith(email, "Birch-Bark-19", "device." + id + ".name=Studio closet\ndevice." + id
                + ".type=13\ndevice." + id + ".owner=" + email + "\ndevice." + id + ".ssid=CleoFlat\n");
        Activity settings = openSettings(main);
        assertEquals("Cleo Park", text(settings, R.id.nameTextValue));
        assertEquals(email, text(settings, R.id.emailTextValue));
        assertEquals("Studio closet", text(settings, R.id.unitNameTextValue));
        // Type 13 shows as systemCloset.
        assertEquals(main.getString(R.string.systemCloset), text(settings, R.id.modelValue));
        assertEquals("CleoFlat", text(settings, R.id.wifiValue));

        // Tapping the Wi-Fi line does not edit it; it shows the change_wifi dialog.
        settings.findViewById(R.id.wifiValue).performClick();
        StandIns.settle();
        assertEquals(main.getString(R.string.change_wifi), dialog());
        dismiss();

        Screen.type(settings, R.id.nameTextValue, "Cleo Park-Lee");
        Screen.type(settings, R.id.unitNameTextValue, "Loft closet");
        // With both names changed, save finishes with RESULT_OK and renames the device.
        settings.findViewById(R.id.saveButton).performClick();
        StandIns.settle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Loft closet", AppDelegate.getInstance(main).getPhoton().getName());
        // The new name came back from Cognito with the next screen that asks for it.
        Activity again = openSettings(main);
        assertEquals("Cleo Park-Lee", text(again, R.id.nameTextValue));
    }

    @Test
    public void saveRefusesBlankNamesCloseUnchangedAndLogOutEndsTheSession() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        Activity settings = openSettings(main);
        String blank = main.getString(R.string.blankUpdateMessage);

        // A blank person name and a blank unit name are each refused with the same dialog, and the
        // screen stays open.
        Screen.type(settings, R.id.nameTextValue, "");
        settings.findViewById(R.id.saveButton).performClick();
        StandIns.settle();
        assertEquals(blank, dialog());
        dismiss();
        Screen.type(settings, R.id.nameTextValue, "Ben Ortiz");
        Screen.type(settings, R.id.unitNameTextValue, "");
        settings.findViewById(R.id.saveButton).performClick();
        StandIns.settle();
        assertEquals(blank, dialog());
        dismiss();
        assertFalse(settings.isFinishing());

        // Nothing changed: closes without asking Cognito or the device.
        Screen.type(settings, R.id.unitNameTextValue, "Studio closet");
        // Counts device calls with PresetsTest.sent to prove save made none.
        int calls = sent().size();
        settings.findViewById(R.id.saveButton).performClick();
        StandIns.settle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(calls, sent().size());

        settings = openSettings(main);
        // Logout finishes settings with RESULT_CANCELED, logs out of the cloud, clears the device
        // and removes the saved name.
        settings.findViewById(R.id.logout).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertFalse(ParticleCloudSDK.getCloud().isLoggedIn());
        assertNull(AppDelegate.getInstance(main).getPhoton());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(pref.contains(main.getString(R.string.nameKey)));
        // MainActivity closes too, back to the login form.
        ((MainActivity) main).onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        Activity login = StandIns.launch(new Intent(main, LoginActivity.class));
        // waitUntil polls until the login form's email field shows.
        assertTrue(StandIns.waitUntil(() -> login.findViewById(R.id.email).isShown()));
    }

    @Test
    public void supportFromSettingsGreetsByNameRefusesEmptyAndSendsTheMessage() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        Activity settings = openSettings(main);
        settings.findViewById(R.id.support).performClick();
        Activity help = StandIns.follow(settings);

        help.findViewById(R.id.faqsButton).performClick();
        // FAQs open the FAQ address as an ACTION_VIEW intent.
        Intent faq = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(main.getString(R.string.faqsUrl), faq.getDataString());

        help.findViewById(R.id.supportButton).performClick();
        StandIns.settle();
        String greeting = main.getString(R.string.personalHelpText);
        // The support form greets the logged-in user by name.
        assertEquals("Hello Ben Ortiz,\n" + greeting, text(help, R.id.supportSuggest));

        int before = StandIns.server.supportMessages().size();
        help.findViewById(R.id.submitButton).performClick();
        StandIns.settle();
        // An empty message is refused, and the server's message count stays the same.
        assertEquals("Can't send an empty message.", dialog());
        dismiss();
        assertEquals(before, StandIns.server.supportMessages().size());

        Screen.type(help, R.id.supportField, "The closet squeaks when it opens.");
        help.findViewById(R.id.submitButton).performClick();
        StandIns.settle();
        assertTrue(text(help, R.id.supportSuggest).startsWith("Thanks Ben Ortiz!\n"));
        assertTrue(StandIns.server.supportMessages().contains("The closet squeaks when it opens."));
        // After a message is sent, the submit button turns into the done button, and a second
        // click closes help.
        assertEquals(main.getString(R.string.helpDone), text(help, R.id.submitButton));
        help.findViewById(R.id.submitButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void supportSaysSorryWithoutASessionAndBackLeavesTheForm() {
        Activity main = StandIns.logIn("ben@example.com", "Maple-Leaf-77");
        // Help is launched directly, not through settings.
        Activity help = StandIns.launch(new Intent(main, HelpActivity.class));
        help.findViewById(R.id.supportButton).performClick();
        StandIns.settle();

        // Back in the form returns to the links.
        help.onBackPressed();
        assertEquals(View.VISIBLE, help.findViewById(R.id.faqsButton).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.submitButton).getVisibility());
        assertEquals(main.getString(R.string.supportSuggestText), text(help, R.id.supportSuggest));
        assertFalse(help.isFinishing());

        help.findViewById(R.id.supportButton).performClick();
        // Signing out of the user pool makes the send fail, so the form says sorry and hides its
        // back button; back then finishes help.
        AppDelegate.getInstance(main).getPool(main).getCurrentUser().signOut();
        Screen.type(help, R.id.supportField, "Hello?");
        help.findViewById(R.id.submitButton).performClick();
        StandIns.settle();
        assertEquals("Sorry Ben Ortiz,\n" + main.getString(R.string.troubleWithSupport),
                text(help, R.id.supportSuggest));
        assertEquals(View.GONE, help.findViewById(R.id.backButton).getVisibility());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }
}
