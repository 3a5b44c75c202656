package com.dalravio.ori;

/**
 * Callback for triggering an unlock.
 */
interface TriggerUnlockInterface {
    /**
     * @param i target unlock position
     */
    void onTriggerUnlock(Integer i);
}
