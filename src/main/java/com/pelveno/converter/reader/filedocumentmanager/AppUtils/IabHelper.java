/*
 * Connects to the Play Store billing service and wraps its calls. startSetup binds to the service
 * and checks what it supports. launchSubscriptionPurchaseFlow and queryInventoryAsync then use the
 * bound service and the subscription flag that setup records, so setup must report success before
 * either is called. A purchase spans two calls: the launch stores a request code and a listener,
 * and the host Activity passes its result to handleActivityResult, which matches and clears them.
 * Inventory queries page through owned items on a worker thread and post the outcome back to the
 * caller's thread. dispose unbinds and drops late callbacks.
 */
package com.pelveno.converter.reader.filedocumentmanager.AppUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (Play billing API 3) over IInAppBillingService: setup, inventory, subscription purchase flow.
 * A purchase counts only when its signature verifies against the app's Base64 RSA public key.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are compared with what the service returns; the negative codes are ones this
     * class builds for its own failures, such as binder errors, bad data or a failed signature
     * check.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    /**
     * Item types sent to the service: setup checks both, purchases use subs, and inventory reads
     * inapp and then subs.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Key of the response code in both the service's Bundles and the purchase result Intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context; null after dispose, so no method that uses it may be called once the
     * helper is disposed.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * mDisposed is set only by dispose and silences the setup and inventory callbacks;
     * mSubscriptionsSupported is set only in onServiceConnected, and only after the inapp check
     * passed.
     */
    boolean mDebugLog, mDisposed, mSubscriptionsSupported;
    /**
     * Null until the connection arrives, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code and listener of the one purchase in flight; handleActivityResult compares the
     * code and clears the listener.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the binding does not hang on the Activity that built
        // the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * The outcome arrives later through onServiceConnected. It arrives at once only when
     * bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that lands after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Version 3 with the inapp type must pass first; any other code is handed to
                    // the listener as is, and subscription support is then left unchecked.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // A missing subscription support does not fail setup; it only makes
                    // launchSubscriptionPurchaseFlow refuse and queryInventory skip the subs
                    // query.
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // The explicit package targets the Play Store's own service and not any app answering the
        // same action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind is refused, the connection is dropped so that dispose does not unbind
        // something never bound, and code 3 is reported right away.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when a bind succeeded; setting mDisposed makes late setup and inventory results
     * go unreported.
     */
    public void dispose() {
        if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Uses the service bound in setup and needs subscription support found there. The buy intent
     * is requested with an empty developer payload.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            // Bundle.getInt gives 0 for a missing key, so a Bundle without a code passes this
            // check as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item, response " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the Activity starts, so handleActivityResult can recognise the result
            // this launch produces.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back to the Activity's onActivityResult, which must hand it to
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same request code is not taken for this
            // failed launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for results it doesn't own, so the caller can handle them itself. Clearing the
     * listener before reporting means each launch reports at most once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Example traces: RESULT_OK with RESPONSE_CODE 1 reaches the third branch and reports code
        // 1; RESULT_CANCELED reports -1005; RESULT_OK with no RESPONSE_CODE extra reads 0 and
        // takes the success branch.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, 0) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // The signature is checked before the JSON is parsed; a failed check leaves the
            // purchase null.
            if (!verifyPurchase(mSignatureBase64, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a Looper
     * thread such as the main thread, and the listener runs there.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory();
                } catch (IabException e) {
                    // On failure the inventory stays null, and the listener gets the exception's
                    // result code.
                    result = e.getResult();
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks on service calls, which is why queryInventoryAsync runs it on its own thread. The
     * first non-OK code from either item type becomes the IabException.
     */
    Inventory queryInventory() throws IabException {
        Inventory inv = new Inventory();
        try {
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) r = queryPurchases(inv, ITEM_TYPE_SUBS);
            if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory.");
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Reads the owned items of one type (unverified ones are left out and reported). */
    int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through owned items. Each Bundle may carry a continuation token, which is sent
        // back to fetch the next page; a null or empty token ends the loop.
        do {
            Bundle ownedItems = mService.getPurchases(3, packageName, itemType, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            // Returns at once on an error page; purchases added from earlier pages stay in inv,
            // but queryInventory then throws, and the Inventory is discarded.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < dataList.size(); i++) {
                // Data and signature lists are read pairwise by index, so they must have the same
                // length.
                if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i));
                    // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    logDebug("Purchase signature verification FAILED for " + dataList.get(i));
                    // An unverified item is skipped but the paging goes on; the -1003 is returned
                    // only after all pages are read.
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        if (verificationFailed) return IABHELPER_VERIFICATION_FAILED;
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** SHA1withRSA check of the signed data against the Base64 X.509 public key; any unparseable input fails. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // String.getBytes uses the platform's default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
