/*
 * Forwards the local node found after connecting to the adapter's handler as code 1, with the node
 * in obj and both int arguments zero.
 */
package com.lanteza.gocoder.device.wear;

import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.NodeApi;

class LocalNodeCallback implements ResultCallback {
   final WearProtocolAdapter adapter;

   LocalNodeCallback(WearProtocolAdapter adapter) {
      this.adapter = adapter;
   }

   public void handleLocalNode(NodeApi.GetLocalNodeResult result) {
      Handler target = this.adapter.handler;
      Object node = result.getNode();
      Message message = target.obtainMessage(1, 0, 0, node);
      target.sendMessage(message);
   }

   public void onResult(Result result) {
      // The cast holds because the adapter attaches this callback only to the getLocalNode call in
      // onConnected.
      this.handleLocalNode((NodeApi.GetLocalNodeResult)result);
   }
}
