/*
 * Reads a received asset's bytes on a background thread, then posts them to the adapter's handler
 * on the main thread, tagged with the request id taken from the asset's path.
 */
package com.lanteza.gocoder.device.wear;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;

class AssetReadTask extends AsyncTask<Asset, Void, byte[]> {
   final WearProtocolAdapter adapter;
   private GoogleApiClient client;
   private int requestId;

   public AssetReadTask(WearProtocolAdapter adapter, GoogleApiClient client, int requestId) {
      this.adapter = adapter;
      this.client = client;
      this.requestId = requestId;
   }

   protected void deliverAsset(byte[] data) {
      // Null means the stream was missing or could not be read; nothing is posted then, so that
      // request gets no reply.
      if(data != null) {
         Handler target = this.adapter.handler;
         // Code 6 carries the request id in arg1 and the bytes in obj.
         Message message = target.obtainMessage(6, this.requestId, 0, data);
         target.sendMessage(message);
      }
   }

   protected byte[] readAsset(Asset... assets) {
      // Only the first asset is read, and await blocks until the descriptor is ready, so this must
      // stay on the background thread.
      PendingResult pending = Wearable.DataApi.getFdForAsset(this.client, assets[0]);
      InputStream input = ((DataApi.GetFdForAssetResult)pending.await()).getInputStream();
      byte[] data;
      if(input == null) {
         Log.w("WEAR_PROTOCOL_ADAPTER", "assetInputStream is null");
         data = null;
      } else {
         data = this.adapter.readStream(input);
      }

      return data;
   }

   protected byte[] doInBackground(Asset[] assets) {
      return this.readAsset(assets);
   }

   protected void onPostExecute(byte[] data) {
      this.deliverAsset(data);
   }
}
