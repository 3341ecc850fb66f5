/*
 * Sells three subscriptions and one ad-removal item through the in-app billing service. onCreate
 * hides rows for items the application already reports as bought, then binds the billing service;
 * once it connects, two background threads fetch prices and show rows for items still not bought.
 * Tapping a row while online stores its product id in appIds and builds a new IabHelper, whose
 * setup, inventory query and purchase run as chained callbacks that read appIds. A successful
 * purchase writes a flag to the "pdfmanager" preferences, hides the row and closes the screen;
 * onActivityResult must hand results to the helper for that callback to run.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.pelveno.converter.reader.filedocumentmanager.AppUtils.IabHelper;
import com.pelveno.converter.reader.filedocumentmanager.AppUtils.IabResult;
import com.pelveno.converter.reader.filedocumentmanager.AppUtils.Inventory;
import com.pelveno.converter.reader.filedocumentmanager.AppUtils.Purchase;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    Activity activity;
    private IabHelper mHelper;
    /**
     * Product id of the row last tapped; the inventory listener reads it later, so it is set
     * before initInApp is called.
     */
    private String appIds = "";
    /**
     * Set by the inventory listener to whether the selected item already appears as owned.
     */
    Boolean isSubscribedToAnyPack;
    TextView adsRemoveTV;
    TextView sixMonthTV;
    TextView oneMonthTV;
    TextView oneYearTV;
    RelativeLayout adsRemoveRL;
    RelativeLayout sixMonthRL;
    RelativeLayout oneMonthRL;
    RelativeLayout oneYearRL;
    ImageView closeIV;
    /**
     * Request code passed to the purchase flow so its returned result can be told apart in
     * onActivityResult.
     */
    public static int REQUEST_CODE = 10001;
    SharedPreferences sharedPreferences;

    /**
     * Assigned only in onServiceConnected; both price queries start after that assignment.
     */
    public IInAppBillingService mService;
    ServiceConnection serviceConnection;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in init, whose connection object is created before bindService
        // is called.
        unbindService(serviceConnection);
    }


    /**
     * Creates the connection callback and binds the billing service; the price queries start only
     * from onServiceConnected, because mService is null until then.
     */
    private void init() {
        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }

                @Override
                public void onServiceConnected(ComponentName componentName,
                                               IBinder iBinder) {
                    mService = IInAppBillingService.Stub.asInterface(iBinder);
                    getSubscriptionSkuDetails();
                    getAdRemoveSkuDetails();
                }
            };
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the intent explicit, which bindService requires on Android
            // 5.0 and later.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because getSkuDetails is a blocking remote call; every view update is
     * posted back with runOnUiThread.
     */
    private void getSubscriptionSkuDetails() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(getResources().getString(R.string.in_app_one_month));
                    skuList.add(getResources().getString(R.string.in_app_six_month));
                    skuList.add(getResources().getString(R.string.in_app_one_year));

                    Bundle querySkus = new Bundle();

                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    // Billing API version 3 with type "subs", so only subscription items are
                    // looked up; one call returns details for all three ids.
                    Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
                            "subs", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");

                    // A response code of 0 means success; on any other code no row is changed.
                    if (response == 0) {

                        ArrayList<String> responseList = skuDetails
                                .getStringArrayList("DETAILS_LIST");

                        System.out.println(">>>>> getting sku detail");


                        // Each entry is the JSON text of one product's details.
                        for (int i = 0; i < responseList.size(); i++) {
                            try {

                                JSONObject object = new JSONObject(
                                        responseList.get(i));


                                System.out.println(">>>>>> SKU DETAIL:::" + object.toString());
                                // Keep only digits and the decimal point of the price
                                String priceString = object.getString("price").trim();
                                StringBuilder price = new StringBuilder();
                                for (int i2 = 0; i2 < priceString.length(); i2++) {
                                    char c = priceString.charAt(i2);
                                    // 48 to 57 are the char codes of '0' to '9'; for example
                                    // "$1,299.00" becomes "1299.00".
                                    if (c >= 48 && c <= 57) {
                                        price.append(c);
                                    } else {
                                        if (Character.toString(c).equalsIgnoreCase(".")) {
                                            price.append(c);
                                        }
                                    }
                                }

                                // Copied into final locals so the UI runnable can read them after
                                // this loop iteration.
                                final String productId = object.getString("productId");
                                final String currencyCode = object.getString("price_currency_code");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A row is shown only for its own id and only when the
                                        // application does not report that item as already bought.
                                        if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_one_month)) && !PDFManagerApplication.getOneMonthSubscribe()) {
                                            try {
                                                // Float.valueOf throws on an empty string, as when
                                                // the price held no digits, and the catch then shows
                                                // the filtered text; a whole price such as "12" is
                                                // shown as "12.0".
                                                float a = Float.valueOf(price.toString());
                                                oneMonthTV.setText(currencyCode+" "+a + "/Month");
                                            }

                                            catch (Exception e){
                                                oneMonthTV.setText(currencyCode + " " + price.toString() + "/Month");
                                            }
                                            oneMonthRL.setVisibility(View.VISIBLE);
                                        }
                                        else if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_six_month)) && !PDFManagerApplication.getSixMonthSubscribe()) {
                                            try {
                                                float a = Float.valueOf(price.toString());
                                                // Shown per month: a price of 29.94 divided by 6
                                                // formats as 4.99 with %.2f in the default locale.
                                                sixMonthTV.setText(currencyCode + " " + String.format("%.2f", a/6) + "/Month");
                                            }
                                            catch (Exception e){
                                                // Without a parsed number no division is possible,
                                                // so the full six-month price is shown with its
                                                // period.
                                                sixMonthTV.setText(currencyCode + " " + price.toString() + "/6 Months");
                                            }
                                            sixMonthRL.setVisibility(View.VISIBLE);
                                        }
                                        else if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_one_year)) && !PDFManagerApplication.getOneYearSubscribe()) {
                                            try {
                                                float a = Float.valueOf(price.toString());
                                                // Shown per month: a price of 59.88 divided by 12
                                                // formats as 4.99.
                                                oneYearTV.setText(currencyCode + " " + String.format("%.2f", a/12) + "/Month");
                                            }
                                            catch (Exception e){
                                                oneYearTV.setText(currencyCode + " " + price.toString() + "/Year");
                                            }
                                            oneYearRL.setVisibility(View.VISIBLE);
                                        }

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Same flow as getSubscriptionSkuDetails, but for the single ad-removal id with type "inapp";
     * the filtered price is shown as it is, without dividing.
     */
    private void getAdRemoveSkuDetails() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(getResources().getString(R.string.in_app_ads));

                    Bundle querySkus = new Bundle();

                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
                            "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");

                    if (response == 0) {

                        ArrayList<String> responseList = skuDetails
                                .getStringArrayList("DETAILS_LIST");

                        System.out.println(">>>>> getting sku detail");


                        for (int i = 0; i < responseList.size(); i++) {
                            try {

                                JSONObject object = new JSONObject(
                                        responseList.get(i));


                                System.out.println(">>>>>> SKU DETAIL:::" + object.toString());


                                String priceString = object.getString("price").trim();
                                StringBuilder price = new StringBuilder();
                                for (int i2 = 0; i2 < priceString.length(); i2++) {
                                    char c = priceString.charAt(i2);
                                    if (c >= 48 && c <= 57) {
                                        price.append(c);
                                    } else {
                                        if (Character.toString(c).equalsIgnoreCase(".")) {
                                            price.append(c);
                                        }
                                    }
                                }

                                final String productId = object.getString("productId");
                                final String currencyCode = object.getString("price_currency_code");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row is shown only when the id matches and the
                                        // application does not report ads as already removed.
                                        if (productId.equalsIgnoreCase(getResources().getString(R.string.in_app_ads)) && !PDFManagerApplication.getAdRemoved()) {
                                            adsRemoveTV.setText(currencyCode + " " + price.toString() + "/Ads Remove");
                                            adsRemoveRL.setVisibility(View.VISIBLE);
                                        }

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        activity = this;
        // The same preferences object the purchase listener later writes the bought flags into.
        sharedPreferences = getSharedPreferences("pdfmanager", Context.MODE_PRIVATE);
        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);
        oneMonthTV = findViewById(R.id.one_month_tv);
        sixMonthTV = findViewById(R.id.six_month_tv);
        oneYearTV = findViewById(R.id.one_year_tv);
        adsRemoveTV = findViewById(R.id.ad_remove_tv);
        oneMonthRL = findViewById(R.id.one_month_rl);
        sixMonthRL = findViewById(R.id.six_month_rl);
        oneYearRL = findViewById(R.id.one_year_rl);
        adsRemoveRL = findViewById(R.id.ad_remove_rl);
        oneMonthRL.setOnClickListener(this);
        sixMonthRL.setOnClickListener(this);
        oneYearRL.setOnClickListener(this);
        adsRemoveRL.setOnClickListener(this);
        // Rows for items already bought are hidden up front; the price threads check the same
        // getters, so they keep these rows hidden.
        if (PDFManagerApplication.getOneMonthSubscribe()) {
            oneMonthRL.setVisibility(View.GONE);
        }
        if (PDFManagerApplication.getSixMonthSubscribe()) {
            sixMonthRL.setVisibility(View.GONE);
        }
        if (PDFManagerApplication.getOneYearSubscribe()) {
            oneYearRL.setVisibility(View.GONE);
        }
        if (PDFManagerApplication.getAdRemoved()) {
            adsRemoveRL.setVisibility(View.GONE);
        }
        // Binding comes after all views are found, because the service callback's threads post
        // updates to these views.
        init();

    }


    @Override
    public void onBackPressed() {
        backPress();
    }

    private void backPress() {
            finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                backPress();
                break;

            case R.id.one_month_rl:
                // Each row requires a network connection; without one only a toast is shown and no
                // helper is created.
                if (Utility.isNetworkConnected(this)) {
                    appIds = activity.getResources().getString(R.string.in_app_one_month);
                    initInApp();
                } else {
                    Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.six_month_rl:
                if (Utility.isNetworkConnected(this)) {
                    appIds = activity.getResources().getString(R.string.in_app_six_month);
                    initInApp();
                } else {
                    Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.one_year_rl:
                if (Utility.isNetworkConnected(this)) {
                    appIds = activity.getResources().getString(R.string.in_app_one_year);
                    initInApp();
                } else {
                    Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
                }
                break;
            case R.id.ad_remove_rl:
                if (Utility.isNetworkConnected(this)) {
                    appIds = activity.getResources().getString(R.string.in_app_ads);
                    initInApp();
                } else {
                    Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
                }
                break;

        }
    }

    /**
     * Called only from the inventory listener, after setup and the inventory query have finished;
     * launchSubscriptionPurchaseFlow is used for all four ids, and any exception is only printed.
     */
    private void LaunchPurchase(String appIds) {

        try {
            mHelper.launchSubscriptionPurchaseFlow(this, appIds, REQUEST_CODE, mPurchaseFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Called by mHelper once onActivityResult hands it the purchase result.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            // On failure nothing is stored and the screen stays open.
            if (result.isFailure()) {
                log("Error purchasing: " + result);
                return;
            }

            if (purchase != null) {
                if (!verifyDeveloperPayload(purchase)) {
                    log("Error purchasing. Authenticity verification failed.");
                    return;
                }
                log("Purchase Done::::." + purchase.getSku());

                // Check if User purchase Ads Removed
                if (purchase.getSku().equals(activity.getResources().getString(R.string.in_app_ads))) {
                    sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, true).apply();
                    adsRemoveRL.setVisibility(View.GONE);
                    // The screen closes right after the flag is saved and the row hidden.
                    finish();
                }
                // Check if User purchase this item
                else if (purchase.getSku().equals(activity.getResources().getString(R.string.in_app_one_month))) {
                    sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, true).apply();
                    oneMonthRL.setVisibility(View.GONE);
                    finish();
                 // Check if User purchase this item
                } else if (purchase.getSku().equals(activity.getResources().getString(R.string.in_app_six_month))) {
                    sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, true).apply();
                    sixMonthRL.setVisibility(View.GONE);
                    finish();
                 // Check if User purchase this item
                } else if (purchase.getSku().equals(activity.getResources().getString(R.string.in_app_one_year))) {
                    sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, true).apply();
                    oneYearRL.setVisibility(View.GONE);
                    finish();
                }
            }
        }
    };

    /**
     * Only logs the outcome, and returns early if the helper was disposed.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;

            if (result.isSuccess()) {
                log("Consumption successful. Provisioning.");
            } else {
                log("Error while consuming: " + result);
            }
            log("End consumption flow.");
        }
    };

    /**
     * Returns without calling super when mHelper is null, that is before any row was tapped or
     * after a failed setup disposed it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Results the helper does not claim are passed on to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            log("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Each tap creates a new helper and assigns it to mHelper; setup, the inventory query and the
     * purchase then follow through callbacks.
     */
    private void initInApp() {
        log("Creating IAB helper.");
        mHelper = new IabHelper(this, getResources().getString(R.string.base64key));
        mHelper.enableDebugLogging(true);
        log("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                log("Setup finished.");

                if (!result.isSuccess()) {
                    // Disposing nulls mHelper, so onActivityResult and the listeners return early
                    // after a failed setup.
                    dispose();
                    log("Problem setting up in-app billing: " + result);
                    return;
                }
                // Stops the chain if the helper was disposed before this callback ran.
                if (mHelper == null) return;
                log("Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);

            }
        });
    }

    /**
     * Runs after the inventory query; a failed query ends the chain, so no purchase starts.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            }

            // Checks whether the selected item is already owned, then starts the purchase
            Purchase premiumPurchase = inventory.getPurchase(appIds);
            // The purchase below is launched whether or not the item is already owned; this flag
            // only records that.
            isSubscribedToAnyPack = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

            LaunchPurchase(appIds);


        }
    };

    /**
     * Nulling mHelper after disposing makes the null checks stop further use, and a second call
     * does nothing.
     */
    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Discards every message, so the log calls in this class produce no output.
     */
    private void log(String s) {
    }

}
