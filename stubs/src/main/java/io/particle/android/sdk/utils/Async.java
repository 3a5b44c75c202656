/*
 * Replacement for the Particle cloud SDK's Async helper (not served by any registry): runs a cloud
 * call on a worker thread and hands its result or failure to the main thread.
 */
package io.particle.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;

public class Async {

    /** One worker, so calls run one after another in the order they were made. */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "particle-async");
        thread.setDaemon(true);
        return thread;
    });

    private Async() {}

    /**
     * A cloud call: callApi runs on the worker thread; then onSuccess with its result, or
     * onFailure with what it threw, runs on the main thread.
     */
    public abstract static class ApiWork<ApiCaller, Result> {
        public abstract Result callApi(ApiCaller caller) throws ParticleCloudException, IOException;

        public abstract void onSuccess(Result result);

        public abstract void onFailure(ParticleCloudException exception);
    }

    public static <T> void executeAsync(ParticleCloud caller, ApiWork<ParticleCloud, T> work) {
        run(caller, work);
    }

    /** Refuses at once, as the cloud would, when the device is offline. */
    public static <T> void executeAsync(ParticleDevice caller, ApiWork<ParticleDevice, T> work)
            throws ParticleCloudException {
        if (!caller.isConnected()) {
            throw new ParticleCloudException("Device " + caller.getID() + " is offline");
        }
        run(caller, work);
    }

    private static <C, T> void run(C caller, ApiWork<C, T> work) {
        WORKER.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                T result = work.callApi(caller);
                main.post(() -> work.onSuccess(result));
            } catch (ParticleCloudException e) {
                main.post(() -> work.onFailure(e));
            } catch (IOException e) {
                ParticleCloudException failure = new ParticleCloudException(e);
                main.post(() -> work.onFailure(failure));
            }
        });
    }
}
