package com.lanteza.gocoder.cloud;

import org.json.JSONObject;

/**
 * The interface required for receiving CloudClient JSON data from asynchronous HTTP request results.
 */
public interface JsonCallback {
    /** Called with the JSON result of an asynchronous HTTP request. */
    public void onSuccess(JSONObject jsonResult);

    /** Called when an error occurs during an asynchronous HTTP request. */
    public void onError(String errorMessage);
}
