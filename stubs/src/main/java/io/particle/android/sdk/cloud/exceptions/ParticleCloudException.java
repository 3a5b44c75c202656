/*
 * Replacement for the Particle cloud SDK's ParticleCloudException (the SDK is not served by any
 * registry): a failed cloud call, raised by the in-process stand-in cloud (CloudStandIn).
 */
package io.particle.android.sdk.cloud.exceptions;

public class ParticleCloudException extends Exception {

    public ParticleCloudException(String message) {
        super(message);
    }

    public ParticleCloudException(Exception cause) {
        super(cause);
    }

    /**
     * The most readable message there is: the cause's own message when this wraps another
     * exception, else this exception's message.
     */
    public String getBestMessage() {
        Throwable cause = getCause();
        if (cause != null && cause.getMessage() != null) {
            return cause.getMessage();
        }
        return getMessage() != null ? getMessage() : "Unknown error communicating with the cloud";
    }
}
