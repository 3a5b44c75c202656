package com.dalravio.ori;

/**
 * Callback for triggering a lock.
 */
interface TriggerLockInterface {
    /**
     * @param result device result, or PHOTON_ERROR on failure
     */
    void onTriggerLock(Integer result);
}
