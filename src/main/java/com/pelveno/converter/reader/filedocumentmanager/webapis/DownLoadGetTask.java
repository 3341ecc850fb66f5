/*
 * Adds a file download and URL encoding to the inherited GET. The loading dialog opens in
 * onPreExecute and closes in onPostExecute before the handler's message is sent. doInBackground
 * encodes the URL, receive streams the body into filePath instead of a string, and the path
 * becomes the DONE result.
 */
package com.pelveno.converter.reader.filedocumentmanager.webapis;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

/**
 * Downloads params[0] into the given file behind a loading dialog; a failed download leaves no file.
 * A URL without percent escapes is encoded first (local file names may hold spaces).
 */
public class DownLoadGetTask extends SendGetRequest {

    private final Activity activity;
    private final String filePath;
    private Dialog dialog;

    public DownLoadGetTask(Activity activity, Handler handler, String filePath) {
        super(activity, handler);
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    protected void onPreExecute() {
        dialog = Utility.loadingDialogShow(activity, "Downloading file");
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        // A URL that already holds '%' is taken as encoded and passed on unchanged, which avoids
        // encoding it a second time.
        if (url.indexOf('%') < 0) {
            try {
                URL u = new URL(url);
                url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
            } catch (Exception e) {
                // what is still FAIL at this point, so the handler receives this text as a
                // failure.
                return e.toString();
            }
        }
        return super.doInBackground(url);
    }

    @Override
    protected String receive(InputStream in) throws IOException {
        File file = new File(filePath);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            // This also runs when the file cannot be created. The rethrow lets the inherited
            // doInBackground report FAIL with the error text.
            file.delete();
            throw e;
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String result) {
        Utility.loadingDialogDismiss(dialog);
        super.onPostExecute(result);
    }
}
