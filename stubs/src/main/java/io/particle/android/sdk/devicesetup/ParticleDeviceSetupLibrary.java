/*
 * Replacement for the device setup library's entry point: starts the setup screens on the
 * in-process cloud stand-in and, when a device is set up, opens the caller's intent.
 */
package io.particle.android.sdk.devicesetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.particle.android.sdk.accountsetup.CreateAccountActivity;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.devicesetup.ui.DiscoverDeviceActivity;

public class ParticleDeviceSetupLibrary {
    private static Context appContext;
    // Kept here between the setup screens; used once the device is named.
    private static SetupCompleteIntentBuilder intentBuilder;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Without a cloud token the account screens come first, otherwise the device list.
     */
    public static void startDeviceSetup(Context context, SetupCompleteIntentBuilder builder) {
        intentBuilder = builder;
        Class<?> first = ParticleCloudSDK.getCloud().isLoggedIn()
                ? DiscoverDeviceActivity.class : CreateAccountActivity.class;
        context.startActivity(new Intent(context, first));
    }

    /**
     * Ends the flow: the caller's intent is built for the configured device and started.
     */
    public static void completeSetup(Activity last, String deviceId) {
        Intent next = intentBuilder.buildIntent(appContext, new SetupResult(deviceId));
        last.startActivity(next);
        last.finish();
    }
}
