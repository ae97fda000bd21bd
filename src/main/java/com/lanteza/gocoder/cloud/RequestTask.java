/*
 * Runs one CloudRequest as an AsyncTask: doInBackground calls fetch or send and turns any
 * IOException into a stored message, then onPostExecute, on the main thread, gives the callback
 * either the response text or that message.
 */
package com.lanteza.gocoder.cloud;

import android.os.AsyncTask;

import java.io.IOException;

class RequestTask extends AsyncTask<String, Void, String> {
    final CloudRequest owner;
    private String errorMessage = null;

    RequestTask(CloudRequest owner) {
        this.owner = owner;
    }

    @Override protected String doInBackground(String... params) {
        String response = null;
        try {
            response = performRequest(params);
        }
        catch (IOException e) {
            // A null response is the failure signal deliverResult checks, so this text is what
            // onError receives.
            this.errorMessage = "An IO exception occurred during the HTTP request: " + e.getMessage();
        }

        return response;
    }

    @Override protected void onPostExecute(String response) {
        this.deliverResult(response);
    }

    protected String performRequest(String... params) throws IOException {
        // Method 0 uses fetch (GET); any other value uses send (POST).
        return (this.owner.method==0) ? this.owner.fetch(params[0]) : this.owner.send(params[0], this.owner.body);
    }

    protected void deliverResult(String response) {
        if (response == null)
            this.owner.callback.onError(this.errorMessage);
        else
            this.owner.callback.onSuccess(response);
    }
}
