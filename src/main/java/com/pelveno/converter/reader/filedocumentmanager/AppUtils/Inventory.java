package com.pelveno.converter.reader.filedocumentmanager.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases (signature checked) and their SKU details (JSON), as IabHelper queried them.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    Map<String, String> mSkuMap = new HashMap<String, String>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
