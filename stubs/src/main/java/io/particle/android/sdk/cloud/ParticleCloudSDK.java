/*
 * Replacement for the Particle cloud SDK's entry point: hands out the one ParticleCloud of the
 * process, which talks to the in-process stand-in cloud (CloudStandIn).
 */
package io.particle.android.sdk.cloud;

public class ParticleCloudSDK {

    private static final ParticleCloud CLOUD = new ParticleCloud();

    private ParticleCloudSDK() {}

    public static ParticleCloud getCloud() {
        return CLOUD;
    }
}
