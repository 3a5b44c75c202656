/*
 * Replacement for the Particle cloud SDK's TwoFactorRequiredException: a log-in to an account that
 * has a two-factor code was tried without the code.
 */
package io.particle.android.sdk.cloud.exceptions;

public class TwoFactorRequiredException extends ParticleCloudException {

    public TwoFactorRequiredException(String message) {
        super(message);
    }
}
