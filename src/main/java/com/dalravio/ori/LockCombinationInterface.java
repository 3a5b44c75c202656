/*
 * Locker.getLockCombination results: live value with changed flag, or nullable cached value.
 */
package com.dalravio.ori;

import androidx.annotation.Nullable;

interface LockCombinationInterface {
    void onGetLockCombinationOnline(final Integer lockCombination, final boolean changed);

    void onGetLockCombinationOffline(final @Nullable Integer lockCombination);
}
