package com.dalravio.ori;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.particle.android.sdk.cloud.CloudStandIn;
import standin.aws.AwsStandInServer;

/**
 * Test helper: starts the stand-ins once per JVM (the AWS server on the port of the app's
 * aws_endpoint setting; the Particle stand-in reads stubs/particle-devices.properties), launches
 * activities the way the app starts them and lets background work and main-thread callbacks run;
 * also writes the Particle stand-in's devices files and reads the commands it answered.
 */
final class StandIns {
    static AwsStandInServer server;

    private StandIns() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's synced dataset. */
    static Dataset dataset() {
        return AppDelegate.getInstance(context()).getDataset(context());
    }

    /** Starts the stand-ins; each call gives the Particle stand-in a fresh copy of its devices file. */
    static AwsStandInServer start() {
        AndroidKeyStoreStandIn.install();
        freshDatasetStore();
        CloudStandIn.load(System.getProperty("particle.devices", "stubs/particle-devices.properties"));
        if (server == null) {
            int port = URI.create(context().getString(R.string.aws_endpoint)).getPort();
            server = AwsStandInServer.start(port);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    /**
     * The Cognito Sync SDK keeps its local dataset store in a static field that outlives a test's
     * application; dropping it lets each test's app open its own (empty) store.
     */
    private static void freshDatasetStore() {
        try {
            Field local = CognitoSyncManager.class.getDeclaredField("local");
            local.setAccessible(true);
            local.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app; gives the launcher once it shows its form. */
    static Activity form() {
        start();
        Activity login = launch(new Intent(context(), LoginActivity.class));
        assertTrue(waitUntil(() -> login.findViewById(R.id.email).isShown()));
        return login;
    }

    /** Fills in the launcher's form and taps log in as a user does; gives the form once things settle. */
    static Activity submitLogIn(String email, String password) {
        Activity login = form();
        Screen.type(login, email, password);
        login.findViewById(R.id.log_in_button).performClick();
        settle();
        return login;
    }

    /** Logs in through the launcher's form as a user does and gives the screen it opens (or null). */
    static Activity logIn(String email, String password) {
        return follow(submitLogIn(email, password));
    }

    /** Opens the activity the given one started last, or gives null when it started none. */
    static Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : launch(next);
    }

    /** A devices file for the Particle stand-in with the given settings lines; gives its path. */
    static String devicesFile(String... lines) {
        try {
            File file = File.createTempFile("devices", ".properties");
            file.deleteOnExit();
            Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            return file.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the Particle stand-in's devices with the given settings lines. */
    static void devices(String... lines) {
        CloudStandIn.load(devicesFile(lines));
    }

    /** The "remote" calls the controllers answered, as "command = result", in order. */
    static List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudStandIn")) {
            int at = item.msg.indexOf(" remote ");
            if (at >= 0) {
                calls.add(item.msg.substring(at + 8));
            }
        }
        return calls;
    }

    static String lastSent() {
        List<String> calls = sent();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Runs main-thread work until the condition holds (at most 20 s); gives whether it does. */
    static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Runs main-thread work until nothing new arrives for a second (at most 20 s). */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
