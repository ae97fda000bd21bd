/*
 * Final step of the cloud code flow. It receives transcoder details as JSON and copies them into
 * GoCoderSettings, together with the access token from the first step.
 */
package com.lanteza.gocoder;

import android.widget.Toast;

import com.lanteza.gocoder.cloud.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

class CloudTranscoderCallback implements JsonCallback {
    CloudTranscoderCallback(CloudCodeCallback parent, String accessToken) {
        this.parent = parent;
        this.accessToken = accessToken;
    }

    final String accessToken;
    final CloudCodeCallback parent;
    
    @Override
    public void onError(String message) {
        // Request failures end here, leaving the entered code in place for another try.
        this.parent.codeField.setError(this.parent.context.getResources().getString(R.string.cloudSettingsError));
        CloudSettingsDialog.toggleInputs(this.parent.owner, this.parent.dialog, true);
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            GoCoderSettings settings = new GoCoderSettings(this.parent.owner.getActivity());
            // Each getString or getInt throws JSONException when its key is missing, so
            // commitPreferences is reached only if all six fields are present.
            settings.setHost(response.getString("domain_name"));
            settings.setPort(response.getInt("port"));
            settings.setApplication(response.getString("application_name"));
            settings.setStreamName(response.getString("stream_name"));
            settings.setUserName(response.getString("publish_username"));
            settings.setPassword(response.getString("publish_password"));
            settings.saveCloudConfig(this.accessToken, true);
            settings.commitPreferences();
            // The dialog is dismissed only after saving; on any failure it stays open with its
            // inputs re-enabled.
            Toast.makeText(this.parent.context, R.string.cloudSettingsStartReminder, Toast.LENGTH_LONG).show();
            this.parent.dialog.dismiss();
        }
        catch(JSONException e) {
            // Same recovery as onError: a field error plus re-enabled inputs.
            this.parent.codeField.setError(this.parent.context.getResources().getString(R.string.cloudSettingsError));
            CloudSettingsDialog.toggleInputs(this.parent.owner, this.parent.dialog, true);
        }
    }
}
