/*
 * Posts a JSON body through CloudRequest to a JDK HttpServer on loopback, which answers with the
 * body after "received ". The test then checks that the callback got that reply.
 */
package com.lanteza.gocoder.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.gocoder.TestDevice;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudRequestTest {

    @Test
    public void postSendsTheBody() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = ("received " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // A one-element array lets the anonymous callback pass its result out. Success and error
        // both write to it, so the exact reply text tells them apart.
        final String[] result = new String[1];
        try {
            CloudRequest request = new CloudRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/validate", new StringCallback() {
                @Override
                public void onSuccess(String response) {
                    result[0] = response;
                }

                @Override
                public void onError(String errorMessage) {
                    result[0] = errorMessage;
                }
            });
            request.body = "{\"code\":\"ab12cd\"}";
            request.post();
            // waitFor idles the main looper while polling, so a callback posted there still runs.
            assertTrue(TestDevice.waitFor(() -> result[0] != null));
        } finally {
            // stop(0) stops the server without waiting for open exchanges.
            server.stop(0);
        }
        assertEquals("received {\"code\":\"ab12cd\"}", result[0]);
    }
}
