/*
 * Replacement for the device setup library's factory of the setup steps.
 * It is injected into ConnectingActivity, which uses none of its members here (the cloud
 * stand-in hands the network to the device), so the class holds none.
 */
package io.particle.android.sdk.devicesetup.setupsteps;

public class SetupStepsFactory {
}
