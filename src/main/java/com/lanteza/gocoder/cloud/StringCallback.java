package com.lanteza.gocoder.cloud;

/**
 * The interface required for receiving CloudClient string data from asynchronous HTTP request results.
 */
public interface StringCallback {
    /** Called with the string result of an asynchronous HTTP request. */
    public void onSuccess(String result);

    /** Called when an error occurs during an asynchronous HTTP request. */
    public void onError(String errorMessage);
}
