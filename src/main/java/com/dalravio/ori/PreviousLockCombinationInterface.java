package com.dalravio.ori;

/**
 * Callbacks for a previous lock combination; online adds a changed flag.
 */
interface PreviousLockCombinationInterface {
    void onGetPreviousLockCombinationOnline(Integer lockCombination, boolean changed);
    void onGetPreviousLockCombinationOffline(Integer lockCombination);
}
