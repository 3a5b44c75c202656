package com.dalravio.ori;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric with the
 * stand-ins running and prints what the screen shows. With -Demail=... -Dpassword=... it also types
 * them into the form, taps log in and prints each screen the app opens next. Not a test (surefire
 * runs it only when named with -Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        StandIns.start();
        Intent launch = StandIns.context().getPackageManager().getLaunchIntentForPackage(StandIns.context().getPackageName());
        Activity activity = StandIns.launch(launch);
        StandIns.waitUntil(() -> activity.findViewById(R.id.email).isShown());
        String email = System.getProperty("email");
        if (email != null) {
            Screen.type(activity, email, System.getProperty("password", ""));
            Screen.print(activity);
            System.out.println("-- tapping log in");
            activity.findViewById(R.id.log_in_button).performClick();
        }
        StandIns.settle();
        Screen.print(activity);
        Activity next = StandIns.follow(activity);
        while (next != null) {
            Screen.print(next);
            next = StandIns.follow(next);
        }
    }
}
