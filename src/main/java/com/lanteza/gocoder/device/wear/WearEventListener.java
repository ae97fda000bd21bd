/*
 * Receives events as an integer type plus an untyped payload.
 */
package com.lanteza.gocoder.device.wear;

public interface WearEventListener {
   public void onEvent(int eventType, Object data);
}
