package com.dalravio.ori;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: types into fields, reads texts, images and the dialog on top, and prints what a
 * screen shows (visible texts, buttons, fields, switches, sliders, images and the dialog).
 */
final class Screen {
    private Screen() {}

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types an email and a password into a log-in form. */
    static void type(Activity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
    }

    /** The text a view shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows, as its id. */
    static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The message of the dialog on top, or null when none shows. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Dismisses the dialog on top and runs its dismiss handling. */
    static void dismiss() {
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + " ==\n");
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            out.append("[switch ").append(id).append(button.isChecked() ? " on] " : " off] ").append(button.getText()).append('\n');
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("[field ").append(id).append("] ").append(field.getText().length() > 0 ? field.getText() : "(" + field.getHint() + ")").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(view.isClickable() ? "[button " + id + "] " : "").append(text).append('\n');
            }
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.append("[progress ").append(id).append("] ").append(bar.isIndeterminate() ? "busy" : bar.getProgress() + "/" + bar.getMax()).append('\n');
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            out.append("[").append(view.getClass().getSimpleName()).append(' ').append(id).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
