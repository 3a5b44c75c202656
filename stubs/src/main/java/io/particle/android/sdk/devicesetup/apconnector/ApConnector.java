/*
 * Replacement for the device setup library's connector to the device's own access point.
 * It is injected into ConnectingActivity, which uses none of its members here (the cloud
 * stand-in hands the network to the device), so the class holds none.
 */
package io.particle.android.sdk.devicesetup.apconnector;

public class ApConnector {
}
