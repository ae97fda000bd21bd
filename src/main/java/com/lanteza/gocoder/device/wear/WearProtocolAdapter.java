/*
 * Bridges the Wearable message and data APIs to a single Handler. Payloads go out on upper-case
 * /PREFIX/TYPE/ID paths, either to one node or to every connected node, and assets are written as
 * data items. Results come back to the handler as message codes: 1 local node, 2 connection failed
 * or suspended, 3 nearby node, 4 no node, 5 incoming message, 6 asset bytes, 7 send failure, 8
 * asset write failure. Listeners are added in onConnected and removed in disconnect.
 */
package com.lanteza.gocoder.device.wear;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi.CapabilityListener;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi.DataListener;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageApi.MessageListener;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class WearProtocolAdapter implements ConnectionCallbacks, OnConnectionFailedListener, CapabilityListener, DataListener, MessageListener {
   private GoogleApiClient client;
   /**
    * Gates only the data listener, and with it onDataChanged; putAsset writes data items
    * regardless.
    */
   private boolean dataEnabled;
   /**
    * Package-visible so the callback classes can post their results through the same handler.
    */
   Handler handler;
   private final String logTag = "WEAR_PROTOCOL_ADAPTER";
   /**
    * Never null: a null prefix becomes empty, which gives paths such as //MESSAGE/3 that WearPath
    * still parses with an empty prefix.
    */
   private String pathPrefix;

   public WearProtocolAdapter(Context context, Handler handler, String pathPrefix, boolean dataEnabled) {
      this.handler = handler;
      String prefix;
      if(pathPrefix == null) {
         prefix = "";
      } else {
         prefix = pathPrefix;
      }

      this.pathPrefix = prefix;
      this.dataEnabled = dataEnabled;
      this.client = null;
      this.client = (new Builder(context)).addApi(Wearable.API).build();
   }

   // Returns the first nearby node, or the last node seen if none is nearby.
   private Node findNearbyNode(Set<Node> nodes) {
      Node node = null;
      Iterator iterator = nodes.iterator();

      while(iterator.hasNext()) {
         node = (Node)iterator.next();
         // For A (not nearby), B (nearby), C the loop stops at B; for A and C, neither nearby, it
         // returns C; an empty set gives null.
         if(node.isNearby()) {
            break;
         }
      }

      return node;
   }

   /**
    * Finds a public no-argument method, inherited ones included, and returns null instead of
    * throwing when there is none.
    */
   private Method findMethod(Object target, String name) {
      Method method = null;

      Method found;
      try {
         Class[] noParams = null;
         found = target.getClass().getMethod(name, noParams);
      } catch (NoSuchMethodException e) {
         return method;
      }

      method = found;
      return method;
   }

   private void updateNearbyNode(CapabilityInfo info) {
      Node node = this.findNearbyNode(info.getNodes());
      // Null only for an empty node set, so code 4 means the capability has no nodes; code 3
      // carries the chosen node in obj.
      if(node != null) {
         this.handler.sendMessage(this.handler.obtainMessage(3, node));
      } else {
         this.handler.sendMessage(this.handler.obtainMessage(4));
      }
   }

   // Builds "/PREFIX/TYPE/ID" in upper case.
   private String buildPath(String type, int id) {
      String path = "/" + this.pathPrefix + "/" + type + "/" + id;
      return path.toUpperCase();
   }

   /**
    * A null node id routes through sendToAllNodes, so the payload reaches each node that is
    * connected at send time.
    */
   public void broadcast(int id, Object payload) {
      this.sendObject(null, id, payload);
   }

   public void connect() {
      this.client.registerConnectionCallbacks(this);
      this.client.registerConnectionFailedListener(this);
      // Skipped while a connection exists or is in progress, so repeated calls do not start a
      // second attempt.
      if(!this.client.isConnected() && !this.client.isConnecting()) {
         this.client.connect();
      }

   }

   /**
    * Undoes connect and onConnected: listeners are removed, the client disconnects only if it is
    * connected, and the callbacks are unregistered, which connect registers again on its next
    * call.
    */
   public void disconnect() {
      Wearable.MessageApi.removeListener(this.client, this);
      if(this.dataEnabled) {
         Wearable.DataApi.removeListener(this.client, this);
      }

      if(this.client.isConnected()) {
         this.client.disconnect();
      }

      this.client.unregisterConnectionCallbacks(this);
      this.client.unregisterConnectionFailedListener(this);
   }

   public void onCapabilityChanged(CapabilityInfo info) {
      this.updateNearbyNode(info);
   }

   public void onConnected(Bundle connectionHint) {
      // Listeners are added each time the client reports a connection; the local node then arrives
      // as code 1 through LocalNodeCallback.
      Wearable.MessageApi.addListener(this.client, this);
      if(this.dataEnabled) {
         Wearable.DataApi.addListener(this.client, this);
      }

      Wearable.NodeApi.getLocalNode(this.client).setResultCallback(new LocalNodeCallback(this));
   }

   public void onConnectionFailed(ConnectionResult result) {
      // Failure and suspension both become a bare code 2; the ConnectionResult and cause are not
      // passed on.
      this.handler.sendMessage(this.handler.obtainMessage(2));
   }

   public void onConnectionSuspended(int cause) {
      this.handler.sendMessage(this.handler.obtainMessage(2));
   }

   public void onDataChanged(DataEventBuffer events) {
      Iterator iterator = events.iterator();

      while(iterator.hasNext()) {
         DataEvent event = (DataEvent)iterator.next();
         // Only changed data items are read; deletions are ignored.
         if(event.getType() == DataEvent.TYPE_CHANGED) {
            DataItem item = event.getDataItem();
            String path = item.getUri().getPath();
            WearPath parsed = WearPath.parse(path);
            // An unparsable path skips only its own event; later events in the buffer are read.
            if(parsed == null) {
               Log.e("WEAR_PROTOCOL_ADAPTER", "unrecognized data request received: " + path);
               continue;
            }

            DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
            // Only ASSET paths start a read, so changed items on MESSAGE paths are parsed and
            // dropped; the key ASSET matches the one putAsset writes, and the bytes arrive later
            // as code 6.
            if(parsed.type.equals("ASSET")) {
               (new AssetReadTask(this, this.client, parsed.requestId)).execute(new Asset[]{dataMap.getAsset("ASSET")});
            }
         }
      }

   }

   public void onMessageReceived(MessageEvent event) {
      WearPath parsed = WearPath.parse(event.getPath());
      // Unparsable paths are only logged; otherwise code 5 carries the request id in arg1 and an
      // IncomingMessage in obj.
      if(parsed == null) {
         Log.w("WEAR_PROTOCOL_ADAPTER", "unrecognized message received: " + event.getPath());
      } else {
         Handler target = this.handler;
         int requestId = parsed.requestId;
         Object incoming = new IncomingMessage(this, parsed.requestId, event);
         Message message = target.obtainMessage(5, requestId, 0, incoming);
         target.sendMessage(message);
      }
   }

   /**
    * Sends a payload-less MESSAGE to each connected node, and each node's send result then calls
    * disconnect through DisconnectCallback.
    */
   public void sendAndDisconnect(int id) {
      this.sendToAllNodes(this.buildPath("MESSAGE", id), null, new DisconnectCallback(this));
   }

   public void sendBytes(String nodeId, int id, byte[] data) {
      String path = this.buildPath("MESSAGE", id);
      // A null node id means every connected node; null data is allowed and sends a message
      // without payload.
      if(nodeId != null) {
         this.sendToNode(nodeId, path, data, null);
      } else {
         this.sendToAllNodes(path, data, null);
      }
   }

   // Sends strings as-is, other objects via their toJSON() or toString() result.
   public void sendObject(String nodeId, int id, Object payload) {
      if(payload == null) {
         this.sendSignal(nodeId, id);
      } else if(payload instanceof String) {
         this.sendBytes(nodeId, id, ((String)payload).getBytes());
      } else {
         // toJSON wins when it is present, so WearNodeInfo goes out as its JSON; otherwise the
         // public toString that every object has is found.
         Method method = this.findMethod(payload, "toJSON");
         if(method == null) {
            method = this.findMethod(payload, "toString");
         }

         if(method != null) {
            try {
               // A null or non-String return throws inside the try, so it is logged and nothing is
               // sent for that id.
               String text = (String)method.invoke(payload, (Object[])null);
               this.sendBytes(nodeId, id, text.getBytes());
            } catch (Exception e) {
               Log.e("WEAR_PROTOCOL_ADAPTER", "could not serialize the payload of message " + id, e);
            }
         }

      }
   }

   // Sends a message without payload.
   public void sendSignal(String nodeId, int id) {
      this.sendBytes(nodeId, id, null);
   }

   /**
    * The callback may be null; SendResultCallback forwards to it when present and reports a failed
    * send as code 7 either way.
    */
   final void sendToNode(String nodeId, String path, byte[] data, ResultCallback<MessageApi.SendMessageResult> callback) {
      PendingResult pending = Wearable.MessageApi.sendMessage(this.client, nodeId, path, data);
      SendResultCallback resultCallback = new SendResultCallback(this, callback, nodeId);
      pending.setResultCallback(resultCallback);
   }

   /**
    * Copies up to 1024 bytes per read until read returns -1, so 2500 bytes might arrive as 1024,
    * 1024 and 452; an IOException yields null, which AssetReadTask does not deliver.
    */
   byte[] readStream(InputStream input) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         while(true) {
            int read = input.read(buffer, 0, 1024);
            if(read == -1) {
               return output.toByteArray();
            }

            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         Log.w("WEAR_PROTOCOL_ADAPTER", "Error reading input stream", e);
         return null;
      }
   }

   public void putAsset(int id, byte[] data) {
      PutDataMapRequest mapRequest = PutDataMapRequest.create(this.buildPath("ASSET", id));
      DataMap dataMap = mapRequest.getDataMap();
      // The timestamp makes each put's data map differ even when the bytes repeat; failures come
      // back as code 8 through AssetAckCallback.
      dataMap.putLong("TIMESTAMP", System.currentTimeMillis());
      dataMap.putAsset("ASSET", Asset.createFromBytes(data));
      PutDataRequest request = mapRequest.asPutDataRequest();
      Wearable.DataApi.putDataItem(this.client, request).setResultCallback(new AssetAckCallback(this));
   }

   private void sendToAllNodes(String path, byte[] data, ResultCallback<MessageApi.SendMessageResult> callback) {
      // The node list is fixed when this query completes, and NodesCallback then sends to each
      // node in it.
      PendingResult pending = Wearable.NodeApi.getConnectedNodes(this.client);
      NodesCallback nodesCallback = new NodesCallback(this, path, data, callback);
      pending.setResultCallback(nodesCallback);
   }
}
