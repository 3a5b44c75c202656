/*
 * Replacement for the device setup library's log-in screen: logs in to the cloud stand-in and
 * asks for a verification code when the account needs one.
 */
package io.particle.android.sdk.accountsetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.cloud.exceptions.TwoFactorRequiredException;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.devicesetup.ui.DiscoverDeviceActivity;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

/**
 * attemptLogin logs in through Async with the trimmed email and no code, and the Done key on the
 * password field also starts it. Success opens DiscoverDeviceActivity. A
 * TwoFactorRequiredException passes email and password to TwoFactorActivity as extras, and any
 * other failure shows a toast.
 */
public class LoginActivity extends AppCompatActivity {
    EditText emailView;
    EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_login);
        ButterKnife.bind(this);
    }

    // The log-in button is usable once both fields hold text.
    void afterInput() {
        findViewById(R.id.action_log_in)
                .setEnabled(emailView.length() > 0 && passwordView.length() > 0);
    }

    boolean onPasswordEditorAction(int actionId) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        attemptLogin();
        return true;
    }

    void attemptLogin() {
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, Void>() {
            @Override
            public Void callApi(ParticleCloud cloud) throws ParticleCloudException {
                cloud.logIn(email, password, null);
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                startActivity(new Intent(LoginActivity.this, DiscoverDeviceActivity.class));
                finish();
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                if (e instanceof TwoFactorRequiredException) {
                    startActivity(new Intent(LoginActivity.this, TwoFactorActivity.class)
                            .putExtra(TwoFactorActivity.EXTRA_EMAIL, email)
                            .putExtra(TwoFactorActivity.EXTRA_PASSWORD, password));
                    finish();
                } else {
                    Toaster.s(LoginActivity.this, e.getBestMessage());
                }
            }
        });
    }
}
