package com.pelveno.converter.reader.filedocumentmanager.webapis;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONObject;

/** POSTs a JSONObject to params[0] with Content-Type application/json. */
public class SendPostJSONRequest extends SendPostJSONStrRequest {

    public SendPostJSONRequest(Activity activity, Handler handler, JSONObject body) {
        super(activity, handler, body.toString());
    }
}
