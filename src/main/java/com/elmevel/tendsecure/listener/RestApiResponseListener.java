/*
 * Declares no methods, so implementing it requires no callbacks.
 */
package com.elmevel.tendsecure.listener;

public interface RestApiResponseListener {
}
