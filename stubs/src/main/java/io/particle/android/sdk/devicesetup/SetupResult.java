/*
 * Replacement for the device setup library's result: the id of the device that was set up.
 */
package io.particle.android.sdk.devicesetup;

public class SetupResult {
    private final String configuredDeviceId;

    SetupResult(String configuredDeviceId) {
        this.configuredDeviceId = configuredDeviceId;
    }

    public String getConfiguredDeviceId() {
        return configuredDeviceId;
    }
}
