/*
 * Single callback that receives an Integer wallSide value.
 */
package com.dalravio.ori;

interface PollWallSideInterface {
    void onPollWallSide(final Integer wallSide);
}
