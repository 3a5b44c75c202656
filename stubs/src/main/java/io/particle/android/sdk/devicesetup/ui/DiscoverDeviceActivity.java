/*
 * Replacement for the device setup library's first setup screen: lists the cloud stand-in's
 * devices waiting for setup; picking one goes on to its networks.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.accountsetup.CreateAccountActivity;
import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices that CloudStandIn reports as waiting for setup, fetched on the Async worker,
 * and passes the id of the one tapped on to SelectNetworkActivity; the Particle setup library
 * instead finds devices by scanning the phone's Wi-Fi for the devices' own access points, which
 * this never does.
 */
public class DiscoverDeviceActivity extends AppCompatActivity {
    static final String EXTRA_DEVICE_ID = "deviceId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_discover_device);
        ButterKnife.bind(this);
        Async.executeAsync(ParticleCloudSDK.getCloud(),
                new Async.ApiWork<ParticleCloud, List<ParticleDevice>>() {
            @Override
            public List<ParticleDevice> callApi(ParticleCloud cloud) {
                return cloud.getDevicesWaitingForSetup();
            }

            @Override
            public void onSuccess(List<ParticleDevice> devices) {
                showDevices(devices);
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                Toaster.s(DiscoverDeviceActivity.this, e.getBestMessage());
            }
        });
    }

    private void showDevices(final List<ParticleDevice> devices) {
        if (devices.isEmpty()) {
            Toaster.s(this, getString(R.string.setup_no_devices));
        }
        List<String> names = new ArrayList<>();
        for (ParticleDevice device : devices) {
            names.add(device.getName());
        }
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            startActivity(new Intent(this, SelectNetworkActivity.class)
                    .putExtra(EXTRA_DEVICE_ID, devices.get(position).getID()));
            finish();
        });
    }

    void onTroubleshootingClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.setup_discover_help)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    void onLogoutClick() {
        ParticleCloudSDK.getCloud().logOut();
        startActivity(new Intent(this, CreateAccountActivity.class));
        finish();
    }

    void onCancelClick() {
        finish();
    }
}
