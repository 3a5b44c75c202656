/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.dalravio.ori;

public interface SystemInfoInterface {
}
