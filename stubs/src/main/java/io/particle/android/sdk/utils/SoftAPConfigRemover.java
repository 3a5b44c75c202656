/*
 * Replacement for the device setup library's remover of the device access point's Wi-Fi settings.
 * It is injected into ConnectingActivity, which uses none of its members here (the cloud
 * stand-in hands the network to the device), so the class holds none.
 */
package io.particle.android.sdk.utils;

public class SoftAPConfigRemover {
}
