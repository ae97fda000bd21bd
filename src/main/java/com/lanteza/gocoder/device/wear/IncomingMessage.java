/*
 * Holds a received message's request id, sender node id and payload; the payload is the data
 * decoded with the platform default charset, or null when the data is absent or empty.
 */
package com.lanteza.gocoder.device.wear;

import com.google.android.gms.wearable.MessageEvent;

public class IncomingMessage {
   final WearProtocolAdapter adapter;
   public String payload;
   public int requestId;
   public String sourceNodeId;

   public IncomingMessage(WearProtocolAdapter adapter, int requestId, MessageEvent event) {
      this.adapter = adapter;
      this.requestId = requestId;
      this.sourceNodeId = event.getSourceNodeId();
      String text;
      if(event.getData() != null && event.getData().length > 0) {
         byte[] data = event.getData();
         text = new String(data);
      } else {
         text = null;
      }

      this.payload = text;
   }
}
