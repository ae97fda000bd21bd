/*
 * Handles the outcome of one send to one node: the caller's callback, if any, gets the result
 * first, and a failed send is then reported to the handler and the log.
 */
package com.lanteza.gocoder.device.wear;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;

class SendResultCallback implements ResultCallback {
   final ResultCallback callback;
   final WearProtocolAdapter adapter;
   final String nodeId;

   SendResultCallback(WearProtocolAdapter adapter, ResultCallback callback, String nodeId) {
      this.adapter = adapter;
      this.callback = callback;
      this.nodeId = nodeId;
   }

   public void handleSendResult(MessageApi.SendMessageResult result) {
      // Forwarding comes before the status check, so a chained callback such as the disconnect
      // step runs on failure too.
      if(this.callback != null) {
         this.callback.onResult(result);
      }

      if(!result.getStatus().isSuccess()) {
         Handler target = this.adapter.handler;
         // Code 7 carries the failed node's id in obj.
         Message message = target.obtainMessage(7, this.nodeId);
         target.sendMessage(message);
         String text = "ERROR: failed to send message to node " + this.nodeId + ", status: " + result.getStatus().toString();
         Log.e("WEAR_PROTOCOL_ADAPTER", text);
      }
   }

   public void onResult(Result result) {
      this.handleSendResult((MessageApi.SendMessageResult)result);
   }
}
