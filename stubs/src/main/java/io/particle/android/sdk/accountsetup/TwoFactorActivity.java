/*
 * Replacement for the device setup library's verification-code screen: completes the log-in to
 * the cloud stand-in with the code.
 */
package io.particle.android.sdk.accountsetup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.devicesetup.ui.DiscoverDeviceActivity;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

/**
 * onVerify repeats the log-in with the email and password extras set by LoginActivity and the
 * trimmed code, opening DiscoverDeviceActivity on success or showing a toast on failure; onRecover
 * only shows the recovery text in a dialog.
 */
public class TwoFactorActivity extends AppCompatActivity {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_PASSWORD = "password";

    EditText verificationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_two_factor);
        ButterKnife.bind(this);
    }

    void onVerify() {
        final String email = getIntent().getStringExtra(EXTRA_EMAIL);
        final String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        final String code = verificationCode.getText().toString().trim();
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, Void>() {
            @Override
            public Void callApi(ParticleCloud cloud) throws ParticleCloudException {
                cloud.logIn(email, password, code);
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                startActivity(new Intent(TwoFactorActivity.this, DiscoverDeviceActivity.class));
                finish();
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                Toaster.s(TwoFactorActivity.this, e.getBestMessage());
            }
        });
    }

    void onRecover() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.setup_recover_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
