package com.dalravio.ori;

/**
 * Callback for triggering a lock.
 */
interface TriggerLockInterface {
    /**
     * @param i target lock position
     */
    void onTriggerLock(Integer i);
}
