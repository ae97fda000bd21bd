/*
 * Hands each message's what, arg1 and obj to a callback that is held only through a weak
 * reference, so the handler does not keep the receiver alive; once the receiver is collected,
 * messages are logged and dropped.
 */
package com.lanteza.gocoder.device.wear;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class WeakMessageHandler extends Handler {
   private WeakReference<WearMessageCallback> callbackRef;
   private final String logTag = this.getClass().getName();

   public WeakMessageHandler(WearMessageCallback callback) {
      this.callbackRef = new WeakReference<WearMessageCallback>(callback);
   }

   public void handleMessage(Message message) {
      WearMessageCallback callback = this.callbackRef.get();
      if(callback == null) {
         Log.w(this.logTag, "WearMessageHandler.handleMessage: weakCallback is null");
      } else {
         callback.onMessage(message.what, message.arg1, message.obj);
      }
   }
}
