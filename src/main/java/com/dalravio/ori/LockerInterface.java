/*
 * An empty interface with no methods or constants.
 */
package com.dalravio.ori;

@SuppressWarnings("unused")
interface LockerInterface {
}
