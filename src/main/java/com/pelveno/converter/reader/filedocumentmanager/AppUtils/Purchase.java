/*
 * Parses the purchase JSON once in the constructor and keeps the product id, the payload and the
 * raw text, which the getters and toString return.
 */
package com.pelveno.converter.reader.filedocumentmanager.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the Play Store's INAPP_PURCHASE_DATA JSON.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId throws JSONException, which IabHelper turns into a bad-response
        // result; a missing developerPayload does not throw.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
