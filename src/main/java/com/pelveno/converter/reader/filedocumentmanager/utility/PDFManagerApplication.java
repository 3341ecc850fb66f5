/*
 * Application subclass that starts Crashlytics and keeps the application context in a static
 * field, so static helpers can reach the app's preferences without being handed a Context. The
 * four getters read purchase flags from the pdfmanager preferences file, each defaulting to false
 * when its key was never written.
 */
package com.pelveno.converter.reader.filedocumentmanager.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class PDFManagerApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs; every getter below dereferences it, so calling them earlier throws
     * NullPointerException.
     */
    static Context context;

    public static Context getContext() {
        return context;
    }

    public static boolean getAdRemoved() {

        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(Constants.ADSREMOVED, false);
    }

    public static boolean getOneMonthSubscribe() {

        return context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getBoolean(Constants.ONEMONTHSUBSCRIBE, false);
    }

    public static boolean getSixMonthSubscribe() {

        return context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getBoolean(Constants.SIXMONTHSUBSCRIBE, false);
    }

    public static boolean getOneYearSubscribe() {

        return context.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getBoolean(Constants.ONEYEARSUBSCRIBE, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        context = getApplicationContext();
    }
}
