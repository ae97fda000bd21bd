/*
 * Receives the result of checking a cloud code. On success the returned string is used as an
 * access token, and the same client is asked for transcoder details, handled by
 * CloudTranscoderCallback. On error the code field is marked and the inputs that connect disabled
 * are re-enabled, so the user can retry.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.lanteza.gocoder.cloud.CloudClient;
import com.lanteza.gocoder.cloud.StringCallback;

class CloudCodeCallback implements StringCallback {
    CloudCodeCallback(CloudSettingsDialog owner, CloudClient client, Context context, AlertDialog dialog, EditText codeField) {
        this.owner = owner;
        this.client = client;
        this.context = context;
        this.dialog = dialog;
        this.codeField = codeField;
    }

    final CloudSettingsDialog owner;
    final CloudClient client;
    final Context context;
    final AlertDialog dialog;
    final EditText codeField;
    
    @Override
    public void onError(String message) {
        this.codeField.setError(this.context.getResources().getString(R.string.cloudSettingsError));
        CloudSettingsDialog.toggleInputs(this.owner, this.dialog, true);
    }

    @Override
    public void onSuccess(String result) {
        this.client.getTranscoder(new CloudTranscoderCallback(this, result));
    }
}
