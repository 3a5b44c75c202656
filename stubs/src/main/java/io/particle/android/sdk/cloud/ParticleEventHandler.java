/*
 * Replacement for the Particle cloud SDK's ParticleEventHandler: receives the events of a
 * subscription (ParticleCloud.subscribeToDeviceEvents), off the main thread.
 */
package io.particle.android.sdk.cloud;

public interface ParticleEventHandler {

    void onEvent(String eventName, ParticleEvent event);

    void onEventError(Exception e);
}
