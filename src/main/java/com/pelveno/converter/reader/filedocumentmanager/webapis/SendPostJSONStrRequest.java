/*
 * Overrides only the send hook, so the response, status check and handler message work as in
 * SendGetRequest.
 */
package com.pelveno.converter.reader.filedocumentmanager.webapis;

import android.app.Activity;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** POSTs a JSON text to params[0] with Content-Type application/json. */
public class SendPostJSONStrRequest extends SendGetRequest {

    private final String body;

    public SendPostJSONStrRequest(Activity activity, Handler handler, String body) {
        super(activity, handler);
        this.body = body;
    }

    @Override
    protected void send(HttpURLConnection connection, String[] params) throws IOException {
        connection.setRequestMethod("POST");
        // Enables the output stream; without it getOutputStream throws and the request fails with
        // FAIL.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The stream is closed before the base class reads the status, which completes the request
        // body.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
    }
}
