/*
 * Writes one multipart body through the send hook: every text field as its own part, then the file
 * params[1] as a part named by fileField, then the closing boundary. The reply is read and
 * reported by SendGetRequest. params must hold both the URL and the file path.
 */
package com.pelveno.converter.reader.filedocumentmanager.webapis;

import android.app.Activity;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/** POSTs to params[0] as multipart/form-data: the text fields, then the file params[1] under fileField. */
public class SendPostRequest extends SendGetRequest {

    private final Map<String, String> fields;
    private final String fileField;

    public SendPostRequest(Activity activity, Handler handler, Map<String, String> fields, String fileField) {
        super(activity, handler);
        this.fields = fields;
        this.fileField = fileField;
    }

    @Override
    protected void send(HttpURLConnection connection, String[] params) throws IOException {
        // The boundary is based on the current time in milliseconds and is not checked against the
        // file's content.
        String boundary = "----" + System.currentTimeMillis();
        File file = new File(params[1]);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder head = new StringBuilder();
        // Parts appear in the Map's iteration order, each one as "--boundary", a
        // Content-Disposition header, a blank line, the value and CRLF.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        // The file's own name is sent as filename, with a generic binary content type.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // A missing file throws FileNotFoundException here, after the connection has opened its
        // output stream; the request is then reported as FAIL.
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
            out.write(head.toString().getBytes("UTF-8"));
            copy(in, out);
            // The closing delimiter is the boundary followed by "--", which ends the body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
    }
}
