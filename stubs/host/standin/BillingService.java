// Stands in for the Play Store's billing service: knows the app's four products, answers unpaid (owns nothing, refuses every purchase).
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.pelveno.converter.reader.filedocumentmanager.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class BillingService extends Service {
    /** Only a test sets this: the four products are then owned (getPurchases lists them, unsigned). */
    public static boolean paid;

    /** Product id resource, type, price. */
    static final Object[][] PRODUCTS = {
            {R.string.in_app_ads, "inapp", "$1.99"},
            {R.string.in_app_one_month, "subs", "$2.99"},
            {R.string.in_app_six_month, "subs", "$11.99"},
            {R.string.in_app_one_year, "subs", "$19.99"}};

    /** Makes Robolectric deliver the app's billing bind intent to this service. */
    public static void register(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()),
                Robolectric.setupService(BillingService.class).onBind(bind));
    }

    ArrayList<String> ids(String type) {
        ArrayList<String> ids = new ArrayList<>();
        for (Object[] p : PRODUCTS) if (p[1].equals(type)) ids.add(getString((Integer) p[0]));
        return ids;
    }

    static Bundle answer(int responseCode) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answers 0 (OK) for every API version and type, where the Play Store answers an
                // error code for an API version or type it does not support.
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (Object[] p : PRODUCTS) {
                    String id = getString((Integer) p[0]);
                    if (p[1].equals(type) && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(id))
                        details.add(new JSONObject(Map.of("productId", id, "type", type, "price", p[2], "price_currency_code", "USD")).toString());
                }
                Bundle b = answer(0);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            // 6 = BILLING_RESPONSE_RESULT_ERROR: the stand-in takes no payment, so the buy request fails
            // (not 1 user canceled: no user acted; not 3: billing is supported). Paid: 7 = item already owned.
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return answer(paid ? 7 : 6);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // No INAPP_CONTINUATION_TOKEN is ever added and continuationToken is ignored, so
                // all owned items come back in one page.
                ArrayList<String> items = paid ? ids(type) : new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
                for (String id : items) {
                    data.add(new JSONObject(Map.of("packageName", packageName, "productId", id, "purchaseState", 0, "purchaseToken", "token-" + id)).toString());
                    signatures.add("");
                }
                Bundle b = answer(0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }
        };
    }
}
