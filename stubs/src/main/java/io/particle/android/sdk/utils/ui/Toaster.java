/*
 * Replacement for the Particle SDK's Toaster (not served by any registry): shows a short Toast,
 * from any thread.
 */
package io.particle.android.sdk.utils.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {

    private Toaster() {}

    public static void s(Context context, String message) {
        Runnable show = () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
