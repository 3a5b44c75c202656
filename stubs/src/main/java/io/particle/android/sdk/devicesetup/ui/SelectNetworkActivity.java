/*
 * Replacement for the device setup library's network screen: lists the Wi-Fi networks the device
 * sees (through the cloud stand-in) or takes one typed in, then connects the device to it.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.devicesetup.R;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.ui.Toaster;

import java.util.List;

/**
 * Shows the networks CloudStandIn reports for the device, or one typed into
 * ManualNetworkEntryActivity, and hands the device id and SSID to ConnectingActivity; the Particle
 * setup library instead gets the scan from the device itself, over the device's own access point,
 * which this never joins.
 */
public class SelectNetworkActivity extends AppCompatActivity {
    static final String EXTRA_SSID = "ssid";
    private static final int MANUAL_ENTRY = 1;

    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_select_network);
        ButterKnife.bind(this);
        deviceId = getIntent().getStringExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID);
        findViewById(R.id.action_manual_network_entry).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ManualNetworkEntryActivity.class),
                        MANUAL_ENTRY));
        onRescanClick();
    }

    void onRescanClick() {
        Async.executeAsync(ParticleCloudSDK.getCloud(),
                new Async.ApiWork<ParticleCloud, List<String>>() {
            @Override
            public List<String> callApi(ParticleCloud cloud) {
                return cloud.scanNetworks(deviceId);
            }

            @Override
            public void onSuccess(final List<String> networks) {
                ListView list = findViewById(android.R.id.list);
                list.setAdapter(new ArrayAdapter<>(SelectNetworkActivity.this,
                        android.R.layout.simple_list_item_1, networks));
                list.setOnItemClickListener((parent, view, position, id) ->
                        connect(networks.get(position)));
            }

            @Override
            public void onFailure(ParticleCloudException e) {
                Toaster.s(SelectNetworkActivity.this, e.getBestMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MANUAL_ENTRY && resultCode == RESULT_OK) {
            connect(data.getStringExtra(EXTRA_SSID));
        }
    }

    private void connect(String ssid) {
        startActivity(new Intent(this, ConnectingActivity.class)
                .putExtra(DiscoverDeviceActivity.EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_SSID, ssid));
        finish();
    }
}
