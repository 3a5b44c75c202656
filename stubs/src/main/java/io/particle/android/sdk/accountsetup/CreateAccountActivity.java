/*
 * Replacement for the device setup library's sign-up screen: creates an account on the cloud
 * stand-in, or leads to the log-in screen.
 */
package io.particle.android.sdk.accountsetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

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
 * Checks only that the two passwords match, then hands the trimmed email and the password to the
 * cloud's signUp through Async; success opens DiscoverDeviceActivity and closes this screen, and
 * failure shows the exception's best message in a toast.
 */
public class CreateAccountActivity extends AppCompatActivity {
    EditText firstNameView;
    EditText lastNameView;
    EditText companyNameView;
    EditText emailView;
    EditText passwordView;
    EditText verifyPasswordView;
    Switch companyChoiceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_create_account);
        ButterKnife.bind(this);
    }

    void onCompanyCheckedChange(boolean checked) {
        companyNameView.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    void onHasAccountClick(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    void attemptCreateAccount() {
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        if (!password.equals(verifyPasswordView.getText().toString())) {
            verifyPasswordView.setError(getString(R.string.setup_passwords_differ));
            return;
        }
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, Void>() {
            @Override
            public Void callApi(ParticleCloud cloud) throws ParticleCloudException {
                cloud.signUp(email, password);
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                startActivity(new Intent(CreateAccountActivity.this, DiscoverDeviceActivity.class));
                finish();
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                Toaster.s(CreateAccountActivity.this, e.getBestMessage());
            }
        });
    }
}
