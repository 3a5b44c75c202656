package com.dalravio.ori;

/**
 * Callbacks for a previous lock combination; online adds engagement state.
 */
interface PreviousLockCombinationInterface {
    void onGetPreviousLockCombinationOnline(Integer lockCombination, boolean lockEngaged);
    void onGetPreviousLockCombinationOffline(Integer lockCombination);
}
