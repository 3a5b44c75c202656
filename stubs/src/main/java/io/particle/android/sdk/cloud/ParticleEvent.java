/*
 * Replacement for the Particle cloud SDK's ParticleEvent: one event a device published, as a
 * subscriber receives it from the stand-in cloud (CloudStandIn).
 */
package io.particle.android.sdk.cloud;

public class ParticleEvent {

    private final String dataPayload;

    ParticleEvent(String dataPayload) {
        this.dataPayload = dataPayload;
    }

    public String getDataPayload() {
        return dataPayload;
    }
}
