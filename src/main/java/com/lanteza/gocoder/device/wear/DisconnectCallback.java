/*
 * Disconnects the adapter when a send result arrives, whether or not the send succeeded, so
 * teardown waits until the send has completed.
 */
package com.lanteza.gocoder.device.wear;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

class DisconnectCallback implements ResultCallback {
   final WearProtocolAdapter adapter;

   DisconnectCallback(WearProtocolAdapter adapter) {
      this.adapter = adapter;
   }

   public void handleResult(MessageApi.SendMessageResult result) {
      this.adapter.disconnect();
   }

   public void onResult(Result result) {
      this.handleResult((MessageApi.SendMessageResult)result);
   }
}
