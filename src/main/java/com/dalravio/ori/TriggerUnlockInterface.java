package com.dalravio.ori;

/**
 * Callback for triggering an unlock.
 */
interface TriggerUnlockInterface {
    /**
     * @param result device result, or PHOTON_ERROR on failure
     */
    void onTriggerUnlock(Integer result);
}
