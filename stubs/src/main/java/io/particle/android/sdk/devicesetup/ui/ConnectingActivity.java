/*
 * Replacement for the device setup library's connecting screen: hands the chosen network to the
 * device through the cloud stand-in, which puts the device on the logged-in account.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.devicesetup.apconnector.ApConnector;
import io.particle.android.sdk.devicesetup.commands.CommandClientFactory;
import io.particle.android.sdk.devicesetup.setupsteps.SetupStepsFactory;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.SoftAPConfigRemover;
import io.particle.android.sdk.utils.WifiFacade;
import io.particle.android.sdk.utils.ui.Toaster;

public class ConnectingActivity extends AppCompatActivity {
    /**
     * Only sparkCloud is read below; the other injected members go unused, whereas the library's
     * screen uses them to reach the device's access point and send it the network.
     */
    SoftAPConfigRemover softAPConfigRemover;
    WifiFacade wifiFacade;
    ApConnector apConnector;
    CommandClientFactory commandClientFactory;
    SetupStepsFactory setupStepsFactory;
    ParticleCloud sparkCloud;
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_connecting);
        ButterKnife.bind(this);
        ConnectingActivity_MembersInjector.create(SoftAPConfigRemover::new, WifiFacade::new,
                ApConnector::new, CommandClientFactory::new, SetupStepsFactory::new,
                ParticleCloudSDK::getCloud, Gson::new).injectMembers(this);

        final String deviceId = getIntent().getStringExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID);
        final String ssid = getIntent().getStringExtra(SelectNetworkActivity.EXTRA_SSID);
        Async.executeAsync(sparkCloud, new Async.ApiWork<ParticleCloud, ParticleDevice>() {
            @Override
            public ParticleDevice callApi(ParticleCloud cloud) throws ParticleCloudException {
                return cloud.claimDevice(deviceId, ssid);
            }

            @Override
            public void onSuccess(ParticleDevice device) {
                // A cancelled setup shows nothing more.
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(ConnectingActivity.this, SuccessActivity.class)
                        .putExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID, device.getID())
                        .putExtra(SuccessActivity.EXTRA_DEVICE_NAME, device.getName()));
                finish();
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                if (isFinishing()) {
                    return;
                }
                // Back to the networks, to try another one.
                Toaster.s(ConnectingActivity.this, e.getBestMessage());
                startActivity(new Intent(ConnectingActivity.this, SelectNetworkActivity.class)
                        .putExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID, deviceId));
                finish();
            }
        });
    }

    void onCancelClick() {
        finish();
    }
}
