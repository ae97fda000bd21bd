/*
 * Holds a URL, headers and a StringCallback for one HTTP call. get() or post() records the method,
 * then hands this request to a RequestTask, which calls fetch or send off the main thread and
 * passes the text or an error to the callback. fetch and send each build a new DefaultHttpClient,
 * copy every stored header onto the request, treat any status of 300 or above as failure by
 * throwing HttpResponseException, and return the response entity as a string.
 */
package com.lanteza.gocoder.cloud;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * An asynchronous HTTP request used by the Wowza REST interface.
 */
public class CloudRequest {

    /**
     * 0 means GET and 1 means POST; RequestTask reads this to choose fetch or send, so get() and
     * post() set it before starting the task.
     */
    int method = 0; // GET
    private String url = null;
    /**
     * Package-visible so RequestTask can deliver the result and pass the POST body to send.
     */
    StringCallback callback = null;
    String body = null;
    /**
     * Keyed by header name, so a second setHeader with the same key replaces the first value; keys
     * and values are cast back to String when applied.
     */
    private Map headers = null;

    public CloudRequest(String url, StringCallback callback) {
        this.url = url;
        this.callback = callback;
        this.headers = new HashMap();
    }

    /** Performs an HTTP get on this request and delivers the response to the string callback. */
    public void get() {
        method = 0;
        // The URL becomes params[0] in RequestTask.doInBackground.
        new RequestTask(this).execute(this.url);
    }

    /** Performs an HTTP post on this request and delivers the response to the string callback. */
    public void post() {
        method = 1;
        new RequestTask(this).execute(this.url);
    }

    /** Sets a header on this request. */
    public void setHeader(String key, String value) {
        this.headers.put(key, value);
    }

    final String fetch(String address) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(address);

        for (Object key : this.headers.keySet()) {
            String value = (String)this.headers.get(key);
            getRequest.setHeader((String)key, value);
        }

        HttpResponse response = client.execute(getRequest);
        StatusLine statusLine = response.getStatusLine();
        // SC_MULTIPLE_CHOICES is 300, so a 404, for example, throws with its code and reason
        // phrase; RequestTask turns that IOException into the error message.
        if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        // A success status with no entity still counts as a failure.
        if (entity == null)
            throw new ClientProtocolException("HTTP response contains no content");

        return EntityUtils.toString(entity);
    }

    final String send(String address, String body) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(address);

        for (Object key : this.headers.keySet()) {
            String value = (String)this.headers.get(key);
            request.setHeader((String)key, value);
        }

        // The entity is attached only for a non-empty body; otherwise the POST is sent without
        // content.
        if (this.body != null && this.body.length() > 0)
            request.setEntity(new StringEntity(body));

        HttpResponse response = client.execute(request);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        if (entity == null)
            throw new ClientProtocolException("HTTP response contains no content");

        return EntityUtils.toString(entity);
    }
}
