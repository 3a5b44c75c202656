/*
 * Replacement for the device setup library's screen for a network typed in by hand; gives the
 * network name back to the network screen.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import io.particle.android.sdk.devicesetup.R;

public class ManualNetworkEntryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_manual_network_entry);
        ButterKnife.bind(this);
        findViewById(R.id.action_connect).setOnClickListener(v -> {
            EditText name = findViewById(R.id.network_name);
            if (name.length() == 0) {
                name.setError(getString(R.string.setup_network_name_missing));
                return;
            }
            // The password field is never read, unlike the library, which asks a secured network's
            // password on its own screen.
            setResult(RESULT_OK, new Intent()
                    .putExtra(SelectNetworkActivity.EXTRA_SSID, name.getText().toString()));
            finish();
        });
    }

    void onSecureCheckedChange(boolean checked) {
        findViewById(R.id.password).setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
