/*
 * Callbacks for relay connection outcome and each received data payload.
 */
package com.renriza.im;

public interface ServerRelayListener {

	public void handleServerRelayConnResult(boolean success);
	public void serverRelayReceived(byte[] dataRecv);
}
