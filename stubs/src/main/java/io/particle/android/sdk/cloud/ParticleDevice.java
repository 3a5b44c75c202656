/*
 * Replacement for the Particle cloud SDK's ParticleDevice (not served by any registry): one
 * controller in the user's account. Its name, state and functions are held by the in-process
 * stand-in cloud (CloudStandIn), so a rename or a command shows in every copy of the device.
 */
package io.particle.android.sdk.cloud;

import java.io.IOException;
import java.util.List;

import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;

public class ParticleDevice {

    /** The device has no function of the name called. */
    public static class FunctionDoesNotExistException extends Exception {
        public FunctionDoesNotExistException(String functionName) {
            super("Function " + functionName + " does not exist on this device");
        }
    }

    private final String id;

    ParticleDevice(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return CloudStandIn.nameOf(id);
    }

    public void setName(String name) throws ParticleCloudException {
        CloudStandIn.rename(ParticleCloudSDK.getCloud().requireAccount(), id, name);
    }

    /** Whether the device is online now. */
    public boolean isConnected() {
        return CloudStandIn.isOnline(id);
    }

    /**
     * Calls a function of the device with the arguments joined by commas and returns its answer.
     * Fails like the cloud when the token is not valid or the device is offline.
     */
    public int callFunction(String functionName, List<String> args)
            throws ParticleCloudException, IOException, FunctionDoesNotExistException {
        String account = ParticleCloudSDK.getCloud().requireAccount();
        return CloudStandIn.call(account, id, functionName, args == null ? "" : String.join(",", args));
    }
}
