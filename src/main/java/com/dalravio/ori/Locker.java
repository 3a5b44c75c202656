/*
 * Static helpers that send a fixed argument string to the device's "remote" cloud function through
 * the Particle SDK and report the integer reply through a callback interface. Each helper runs the
 * call with Async.executeAsync and turns every failure into PHOTON_ERROR or an offline callback.
 * The two combination readers also cache the reply in the Cognito dataset under the device ID plus
 * ".lc" or ".plc". They report whether the reply differed from the cached value and fall back to
 * that cached value when the device cannot be reached. The trigger helpers keep no cache and pass
 * the raw reply on.
 */
package com.dalravio.ori;

import androidx.annotation.NonNull;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.utils.Async;
import io.particle.android.sdk.utils.Async.ApiWork;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class Locker {
    private static final String TAG = "LockerClass";

    /**
     * String and Integer forms of the same value, so callers can compare against either a stored
     * string or a parsed number.
     */
    static final String UNSET = "65535";
    static final Integer UNSET_INT = 65535;
    // Result used when the device call could not be made
    private static final int PHOTON_ERROR = -1000;

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Locker () {}

    /**
     * Reads the current combination; each path ends in one callback, either
     * onGetLockCombinationOnline with the device value or onGetLockCombinationOffline with the
     * cached value or null.
     */
    static void getLockCombination(final ParticleDevice particle, final Dataset dataset, final LockCombinationInterface lockCombinationInterface) {
        try {
            Async.executeAsync(particle, new ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(@NonNull ParticleDevice particle) throws ParticleCloudException {
                    // Every exception from callFunction, including a missing function, is caught
                    // here and turned into PHOTON_ERROR, so such errors arrive in onSuccess rather
                    // than onFailure.
                    try {
                        List<String> args = Collections.singletonList("1/0/9");
                        return particle.callFunction("remote", args);
                    } catch (ParticleDevice.FunctionDoesNotExistException fdne) {
                        OriLogger.e(TAG, "getLockCombination: ", fdne);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "getLockCombination: ", e);
                    }
                    return PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer lockCombination) {
                    // A PHOTON_ERROR reply is handled as offline, the same as onFailure; a device
                    // that really replied -1000 would also land here.
                    if (lockCombination == PHOTON_ERROR) {
                        // An empty or missing cached value gives a null combination; a stored
                        // value is parsed with Integer.valueOf.
                        String osLockCombination = dataset.get( particle.getID().concat(".lc") );
                        if (osLockCombination != null && !osLockCombination.isEmpty())
                            lockCombinationInterface.onGetLockCombinationOffline(Integer.valueOf(osLockCombination));
                        else
                            lockCombinationInterface.onGetLockCombinationOffline(null);
                    } else {
                        boolean changed;
                        String osLockCombination = dataset.get( particle.getID().concat(".lc") );

                        // changed is true when nothing is cached or the cached text differs; for
                        // example, cached "1234" and reply 1234 give false with no write, while
                        // reply 5678 stores "5678" and gives true.
                        if (osLockCombination != null && osLockCombination.equals( lockCombination.toString() ))
                            changed = false;
                        else {
                            // Only the local dataset is written here; a sync, such as the one in
                            // HelpActivity.onStop, is a separate step.
                            dataset.put( particle.getID().concat(".lc"), lockCombination.toString() );
                            changed = true;
                        }

                        lockCombinationInterface.onGetLockCombinationOnline(lockCombination, changed);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    // Falls back to the cache exactly as a PHOTON_ERROR reply does.
                    OriLogger.e(TAG, "getLockCombination: ", e);

                    String osLockCombination = dataset.get( particle.getID().concat(".lc") );
                    if (osLockCombination != null && !osLockCombination.isEmpty())
                        lockCombinationInterface.onGetLockCombinationOffline(Integer.valueOf(osLockCombination));
                    else
                        lockCombinationInterface.onGetLockCombinationOffline(null);
                }
            });
        } catch (ParticleCloudException e) {
            // Reached if executeAsync itself throws; the callback still gets the cached value, so
            // callers see one offline path whatever the cause.
            OriLogger.e(TAG, "getLockCombination: ", e);

            String osLockCombination = dataset.get( particle.getID().concat(".lc") );
            if (osLockCombination != null && !osLockCombination.isEmpty())
                lockCombinationInterface.onGetLockCombinationOffline(Integer.valueOf(osLockCombination));
            else
                lockCombinationInterface.onGetLockCombinationOffline(null);
        }
    }

    /**
     * Same flow as getLockCombination, with a different argument, the ".plc" cache key and
     * PreviousLockCombinationInterface callbacks.
     */
    static void getPreviousLockCombination(final ParticleDevice particle, final Dataset dataset, final PreviousLockCombinationInterface previousLockCombinationInterface) {
        try {
            Async.executeAsync(particle, new ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(@NonNull ParticleDevice particle) throws ParticleCloudException {
                    try {
                        List<String> args = Collections.singletonList("1/0/10");
                        return particle.callFunction("remote", args);
                    } catch (ParticleDevice.FunctionDoesNotExistException fdne) {
                        OriLogger.e(TAG, "getPreviousLockCombination: ", fdne);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "getPreviousLockCombination: ", e);
                    }
                    return PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer previousLockCombination) {
                    if (previousLockCombination == PHOTON_ERROR) {
                        String osPreviousLockCombination = dataset.get( particle.getID().concat(".plc") );
                        if (osPreviousLockCombination != null && !osPreviousLockCombination.isEmpty())
                            previousLockCombinationInterface.onGetPreviousLockCombinationOffline(Integer.valueOf(osPreviousLockCombination));
                        else
                            previousLockCombinationInterface.onGetPreviousLockCombinationOffline(null);
                    } else {
                        boolean changed;
                        String osPreviousLockCombination = dataset.get( particle.getID().concat(".plc") );

                        if (osPreviousLockCombination != null && osPreviousLockCombination.equals( previousLockCombination.toString() ))
                            changed = false;
                        else {
                            // The cache is rewritten only when the value differs, so changed also
                            // tells the caller that a write happened.
                            dataset.put( particle.getID().concat(".plc"), previousLockCombination.toString() );
                            changed = true;
                        }

                        previousLockCombinationInterface.onGetPreviousLockCombinationOnline(previousLockCombination, changed);
                    }
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    OriLogger.e(TAG, "getPreviousLockCombination: ", e);

                    String osPreviousLockCombination = dataset.get( particle.getID().concat(".plc") );
                    if (osPreviousLockCombination != null && !osPreviousLockCombination.isEmpty())
                        previousLockCombinationInterface.onGetPreviousLockCombinationOffline(Integer.valueOf(osPreviousLockCombination));
                    else
                        previousLockCombinationInterface.onGetPreviousLockCombinationOffline(null);
                }
            });
        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "getPreviousLockCombination: ", e);

            String osPreviousLockCombination = dataset.get( particle.getID().concat(".plc") );
            if (osPreviousLockCombination != null && !osPreviousLockCombination.isEmpty())
                previousLockCombinationInterface.onGetPreviousLockCombinationOffline(Integer.valueOf(osPreviousLockCombination));
            else
                previousLockCombinationInterface.onGetPreviousLockCombinationOffline(null);
        }
    }

    /**
     * Sends the lock command; onTriggerLock receives the device reply or PHOTON_ERROR from any of
     * the three failure routes, and no dataset is touched.
     */
    static void triggerLock(final ParticleDevice particle, final TriggerLockInterface triggerLockInterface) {
        try {
            Async.executeAsync(particle, new ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(@NonNull ParticleDevice particle) throws ParticleCloudException {
                    try {
                        List<String> args = Collections.singletonList("1/0/12");
                        return particle.callFunction("remote", args);
                    } catch (ParticleDevice.FunctionDoesNotExistException fdne) {
                        OriLogger.e(TAG, "triggerLock: ", fdne);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "triggerLock: ", e);
                    }
                    return PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer result) {
                    // The reply is passed on unchecked, so an error caught in callApi arrives here
                    // as PHOTON_ERROR and the callback must test for it.
                    triggerLockInterface.onTriggerLock(result);
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    OriLogger.e(TAG, "triggerLock: ", e);
                    // Uses the same value as an error caught in callApi, so the callback has a
                    // single failure value to check.
                    triggerLockInterface.onTriggerLock(PHOTON_ERROR);
                }
            });
        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "triggerLock: ", e);
            triggerLockInterface.onTriggerLock(PHOTON_ERROR);
        }
    }

    /**
     * Mirror of triggerLock with the unlock argument and TriggerUnlockInterface.
     */
    static void triggerUnlock(final ParticleDevice particle, final TriggerUnlockInterface triggerUnlockInterface) {
        try {
            Async.executeAsync(particle, new ApiWork<ParticleDevice, Integer>() {
                @Override
                public Integer callApi(@NonNull ParticleDevice particle) throws ParticleCloudException {
                    try {
                        List<String> args = Collections.singletonList("1/0/13");
                        return particle.callFunction("remote", args);
                    } catch (ParticleDevice.FunctionDoesNotExistException fdne) {
                        OriLogger.e(TAG, "triggerUnlock: ", fdne);
                    } catch (Exception e) {
                        OriLogger.e(TAG, "triggerUnlock: ", e);
                    }
                    return PHOTON_ERROR;
                }

                @Override
                public void onSuccess(Integer result) {
                    triggerUnlockInterface.onTriggerUnlock(result);
                }

                @Override
                public void onFailure(ParticleCloudException e) {
                    OriLogger.e(TAG, "triggerUnlock: ", e);
                    triggerUnlockInterface.onTriggerUnlock(PHOTON_ERROR);
                }
            });
        } catch (ParticleCloudException e) {
            OriLogger.e(TAG, "triggerUnlock: ", e);
            triggerUnlockInterface.onTriggerUnlock(PHOTON_ERROR);
        }
    }
}
