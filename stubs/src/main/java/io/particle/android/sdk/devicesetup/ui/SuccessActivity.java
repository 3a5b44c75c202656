/*
 * Replacement for the device setup library's last screen: names the new device and ends the flow
 * with the caller's intent.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.ParticleDeviceSetupLibrary;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

public class SuccessActivity extends AppCompatActivity {
    static final String EXTRA_DEVICE_NAME = "deviceName";

    EditText deviceNameView;
    TextView deviceNameLabelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_success);
        ButterKnife.bind(this);
        deviceNameView.setText(getIntent().getStringExtra(EXTRA_DEVICE_NAME));
    }

    void onDoneClick(View view) {
        final String deviceId = getIntent().getStringExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID);
        final String name = deviceNameView.getText().toString().trim();
        if (name.isEmpty()) {
            deviceNameView.setError(getString(R.string.setup_device_name_missing));
            return;
        }
        Async.executeAsync(ParticleCloudSDK.getCloud(), new Async.ApiWork<ParticleCloud, Void>() {
            @Override
            public Void callApi(ParticleCloud cloud) throws ParticleCloudException {
                for (ParticleDevice device : cloud.getDevices()) {
                    if (device.getID().equals(deviceId)) {
                        device.setName(name);
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                ParticleDeviceSetupLibrary.completeSetup(SuccessActivity.this, deviceId);
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                Toaster.s(SuccessActivity.this, e.getBestMessage());
            }
        });
    }

    void onTroubleshootingClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.setup_success_help)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
