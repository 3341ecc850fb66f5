/*
 * Runs one HTTP request off the main thread and reports it on the main thread through a Handler.
 * doInBackground opens the connection, calls send, checks for a 2xx status and passes the body to
 * receive. Both send and receive are hooks: the base send adds nothing, so the request stays a
 * GET, and subclasses change how the request is written or the body is stored. The result string
 * and the what field, set in the background, are read together in onPostExecute.
 */
package com.pelveno.converter.reader.filedocumentmanager.webapis;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelveno.converter.reader.filedocumentmanager.utility.ResponseCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs params[0] and hands the handler a message: what = DONE with the response body as obj,
 * or FAIL with the error text. The other requests of this package change the sending or receiving.
 */
public class SendGetRequest extends AsyncTask<String, Void, String> {

    private final Handler handler;
    /**
     * Starts as FAIL and becomes DONE only after receive returns, so any exception before then is
     * reported as a failure.
     */
    private int what = ResponseCodes.FAIL;

    public SendGetRequest(Activity activity, Handler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // send must finish writing the request before getResponseCode is read, because that
            // call sends the request.
            send(connection, params);
            // Any status outside 200–299 becomes an IOException, so for example a 404 reports
            // "java.io.IOException: HTTP 404" with FAIL.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                String result = receive(in);
                what = ResponseCodes.DONE;
                return result;
            }
        } catch (IOException e) {
            // Only IOException is turned into a FAIL message; any other exception is not caught
            // here.
            return e.toString();
        }
    }

    protected void send(HttpURLConnection connection, String[] params) throws IOException {
    }

    protected String receive(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground, so the handler receives the pair of what
        // and result.
        handler.sendMessage(Message.obtain(handler, what, result));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1, writing only the n bytes read each time.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
