/*
 * Callback delivering the integer result code of a lock-combination set.
 */
package com.dalravio.ori;

interface SetLockCombinationInterface {
    void onSetLockCombination(Integer resultCode);
}
