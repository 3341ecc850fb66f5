package com.pelveno.converter.reader.filedocumentmanager.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases (signature checked), as IabHelper queried them.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
