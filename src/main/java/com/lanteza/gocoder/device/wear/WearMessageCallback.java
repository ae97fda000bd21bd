/*
 * Default receiver whose onMessage does nothing; subclasses override it.
 */
package com.lanteza.gocoder.device.wear;

public class WearMessageCallback {
   public void onMessage(int what, int arg1, Object obj) {
   }
}
