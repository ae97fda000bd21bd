package com.lanteza.gocoder.cloud;

import android.content.Context;
import android.os.Handler;

import com.lanteza.gocoder.AppProperties;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client that uses the Wowza Cloud REST API to receive a transcoder from the cloud service.
 */
public class CloudClient {

    private String apiKey = null;
    private String baseUrl = null;
    /**
     * Set by a successful validate call and required by getTranscoder.
     */
    String accessToken = null;
    private Handler handler = null;

    /** Creates a CloudClient instance with an existing access token. */
    public CloudClient(Context appContext, String accessToken) {
        this.accessToken = accessToken;

        Properties appProperties = new AppProperties(appContext).getProperties();
        // Missing properties leave these null, which then end up in the URL and header.
        this.apiKey = appProperties.getProperty("com.lanteza.gocoder.cloud.api.key");
        this.baseUrl = appProperties.getProperty("com.lanteza.gocoder.cloud.api.base_url");
    }

    /** Creates a CloudClient instance with no initial access token. */
    public CloudClient(Context appContext) {
        this(appContext, null);
    }

    /**
     * Validates a cloud transcoder id.
     *
     * @param id        The transcoder id to validate.
     * @param callback  The callback to receive the access token.
     */
    public void validate(String id, final StringCallback callback) {
        // The id is appended to the URL unencoded.
        CloudRequest request = new CloudRequest(
            this.baseUrl + "/" + id + "/validate",
            new StringCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // An "error" key in the JSON wins even if "access_token" is also present.
                        if (json.has("error")) {
                            callback.onError(json.getString("error"));
                        } else if (json.has("access_token")) {
                            // The token is stored on this client before the caller is told, so
                            // getTranscoder can follow from inside onSuccess.
                            accessToken = json.getString("access_token");
                            callback.onSuccess(accessToken);
                        } else {
                            callback.onError("An unexpected result was received from the Wowza Cloud transcoder validate API");
                        }

                    } catch (JSONException e) {
                        callback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder validate API result: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            }
        );
        this.applyHeaders(request, this.apiKey);
        request.post();
    }

    /**
     * Gets the remote transcoder.
     *
     * @param callback  the callback used receive the result of this call
     */
    public void getTranscoder(final JsonCallback callback) {
        // Throws at once, before any request, when validate has not yet supplied a token.
        if (this.accessToken == null)
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");

        CloudRequest request = new CloudRequest(
            this.baseUrl + "/" + this.accessToken,
            new StringCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The body must parse as JSON; a parse failure is reported through
                        // onError, not thrown.
                        if (json.has("error")) {
                            callback.onError(json.getString("error"));
                        } else if (json.has("transcoder")) {
                            JSONObject transcoder = json.getJSONObject("transcoder");
                            callback.onSuccess(transcoder);
                        } else {
                            callback.onError("An unexpected result was received from the Wowza Cloud transcoder getTranscoder API");
                        }

                    } catch (JSONException e) {
                        callback.onError("A JSON exception occurred parsing the Wowza Cloud getTranscoder API result: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            }

        );
        this.applyHeaders(request, this.apiKey);
        request.get();
    }

    /**
     * Applies the REST transcoder request headers to a CloudRequest instance.
     *
     * @param request   the CloudRequest instance to receive the headers
     * @param apiKey    the Wowza Cloud API key
     */
    private void applyHeaders(CloudRequest request, String apiKey) {
        // Every request sends the same JSON headers and API key, GET included.
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        request.setHeader("wsc-api-key", apiKey);
    }
}
