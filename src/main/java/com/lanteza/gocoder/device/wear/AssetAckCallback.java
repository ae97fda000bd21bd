/*
 * Reports a failed asset data-item write to the adapter's handler and to the log; a successful
 * write posts nothing, so receivers only ever hear about failures.
 */
package com.lanteza.gocoder.device.wear;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

class AssetAckCallback implements ResultCallback {
   final WearProtocolAdapter adapter;

   AssetAckCallback(WearProtocolAdapter adapter) {
      this.adapter = adapter;
   }

   public void handleResult(DataApi.DataItemResult result) {
      if(!result.getStatus().isSuccess()) {
         Handler target = this.adapter.handler;
         int statusCode = result.getStatus().getStatusCode();
         String statusMessage = result.getStatus().getStatusMessage();
         // Code 8 carries the status code in arg1 and the status message in obj, so the receiver
         // can explain why the put failed.
         Message message = target.obtainMessage(8, statusCode, 0, statusMessage);
         target.sendMessage(message);
         String text = "ERROR: failed to send asset, status: " + result.getStatus().toString();
         Log.e("WEAR_PROTOCOL_ADAPTER", text);
      }
   }

   /**
    * The cast holds because putAsset is the only place this callback is attached, to a putDataItem
    * result.
    */
   public void onResult(Result result) {
      this.handleResult((DataApi.DataItemResult)result);
   }
}
