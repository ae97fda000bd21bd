/*
 * Sends one message to every node that is connected when the node query completes, calling
 * sendToNode with the same path, payload and callback for each node. The callback therefore runs
 * once per node, and an empty node list sends nothing and never runs it.
 */
package com.lanteza.gocoder.device.wear;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import java.util.Iterator;

class NodesCallback implements ResultCallback {
   final ResultCallback callback;
   final byte[] data;
   final String path;
   final WearProtocolAdapter adapter;

   NodesCallback(WearProtocolAdapter adapter, String path, byte[] data, ResultCallback callback) {
      this.adapter = adapter;
      this.path = path;
      this.data = data;
      this.callback = callback;
   }

   public void handleNodes(NodeApi.GetConnectedNodesResult result) {
      Iterator iterator = result.getNodes().iterator();

      while(iterator.hasNext()) {
         Node node = (Node)iterator.next();
         this.adapter.sendToNode(node.getId(), this.path, this.data, this.callback);
      }

   }

   public void onResult(Result result) {
      this.handleNodes((NodeApi.GetConnectedNodesResult)result);
   }
}
