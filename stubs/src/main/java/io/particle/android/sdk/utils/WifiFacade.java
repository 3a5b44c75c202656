/*
 * Replacement for the device setup library's wrapper of the phone's Wi-Fi manager.
 * It is injected into ConnectingActivity, which uses none of its members here (the cloud
 * stand-in hands the network to the device), so the class holds none.
 */
package io.particle.android.sdk.utils;

public class WifiFacade {
}
