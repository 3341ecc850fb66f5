/*
 * Serves as the app's home screen: a grid of tool tiles, each made of an image and a label that
 * open the same tool screen, plus a card for the most recent file and a navigation drawer.
 * onCreate starts the ad libraries, loads the banner and full-screen ads, binds to the Play
 * billing service and wires up the views in a fixed order. onResume then refills the recent card
 * from shared preferences every time the screen comes back. Billing results arrive later through a
 * callback and are stored as boolean flags in the same "pdfmanager" preferences file that the
 * drawer's clear-history action edits. Opening the recent file may first need storage permission,
 * and the permission result callback opens it once granted.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener interfaces are implemented here, so one onClick switch handles the tiles and one
 * drawer switch handles the menu items.
 */
public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    /**
     * Opened and closed from the toolbar home button in onOptionsItemSelected.
     */
    private DrawerLayout drawer;

    /**
     * Tiles come in image/label pairs, and setClickListener registers both views of a pair so
     * either one reaches the same onClick case; recentIV also shows the file-type icon in the
     * recent card.
     */
    ImageView recentIV, readIV, editIV, compressIV, splitIV, mergeIV, rotateIV, pdfToWordIV
            , pdfToExcelIV, pdfToPPTIV, pdfToJPGIV, wordToPDFIV, excelToPDFIV, pptToPDFIV,
            jpgToPDFIV, eSignIV, unlockIV, protectIV, settingIV;
    TextView recentFileFT, recentTimeFT, seeAllFT, readerFT, editFT, compressFT, splitrFT
            , mergeFT, rotateFT, pdfToWordFT, pdfToExcelFT, pdfToPPTFT, pdfToJPGFT
            , wordToPDFFT, excelToPDFFT, pptToPDFFT, jpgToPDFFT, eSignFT, unlockFT,
            protectFT;
    /**
     * Container for the recent-file card; refreshRecent shows it only when a recent entry exists.
     */
    RelativeLayout headerRecentRL;
    /**
     * Raw top recent entry as stored; the file path is the text before the first "&&&" separator.
     */
    String topRecent;
    /**
     * File built from topRecent; openRecentTop reads it, so it always reflects the entry
     * refreshRecent loaded last.
     */
    File recentFile;
    /**
     * Billing binder, assigned only once the service connection reports connected.
     */
    IInAppBillingService mService;
    /**
     * Assigned in onCreate before initAdRemove starts binding, so the billing callbacks can write
     * to it.
     */
    SharedPreferences sharedPreferences;
    private AdView mAdView;
    /**
     * Drawer menu; taps on its items go to onNavigationItemSelected.
     */
    private NavigationView navigationView;
    /**
     * Audience Network banner created in onCreate and placed in the banner container.
     */
    private com.facebook.ads.AdView ad_View;
    /**
     * Single interstitial that is reused: after it closes, its listener loads it again.
     */
    private InterstitialAd mInterstitialAd;
    AdView adView;

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // Runs on every return to this screen, so a file opened, converted or cleared elsewhere
        // appears in the card without a restart; headerRecentRL and the other views are already
        // bound because onCreate runs first.
        refreshRecent();
    }

    private void refreshRecent() {
        // The stored list is refreshed before its head is read, so getRecentFile sees the updated
        // list.
        SharedPreferencesUtil.RefreshRecentFileList(this);
        topRecent = SharedPreferencesUtil.getRecentFile(this);

        // A null or empty entry means there is no history, and the else branch hides the card.
        if (topRecent != null && !topRecent.equalsIgnoreCase(""))
        {
            headerRecentRL.setVisibility(View.VISIBLE);
            // Example: an entry "/docs/a.pdf&&&x" splits to "/docs/a.pdf"; an entry without the
            // separator is used whole.
            recentFile = new File(topRecent.split("&&&")[0]);

            // Only the PDF test lower-cases the extension, so "A.PDF" gets the PDF icon, while the
            // other branches match suffixes case-sensitively; a name that matches none keeps the
            // icon's previous background.
            if (Utility.getFileExtension(recentFile).toLowerCase().endsWith("pdf"))
            {
                recentIV.setBackgroundResource(R.drawable.pdf);
            } else if (recentFile.getName().endsWith("docx") || recentFile.getName().endsWith("doc"))
            {
                recentIV.setBackgroundResource(R.drawable.doc);
            } else if (recentFile.getName().endsWith("xlsx") || recentFile.getName().endsWith("xls"))
            {
                recentIV.setBackgroundResource(R.drawable.excel);
            } else if (recentFile.getName().endsWith("pptx") || recentFile.getName().endsWith("ppt"))
            {
                recentIV.setBackgroundResource(R.drawable.ppt);
            } else if (recentFile.getName().endsWith("_JPGs"))
            {
                recentIV.setBackgroundResource(R.drawable.jpg);
                // An empty image folder is dropped from the history and the method calls itself to
                // load the next entry; because recentFile is a field, the rest of this outer call
                // then works on whatever file the nested call loaded.
                if (recentFile.listFiles().length == 0)
                {
                    SharedPreferencesUtil.removeJPGDir(this);
                    refreshRecent();
                }
            }
            recentFileFT.setText(recentFile.getName());

            // Three patterns are used: format for older files, format2 at day precision for the
            // today/yesterday test, and a time-only one below.
            SimpleDateFormat format = new SimpleDateFormat("dd,MMM yyyy HH:mm");
            SimpleDateFormat format2 = new SimpleDateFormat("dd/MMM/yyyy");
            Date finalDate = new Date(recentFile.lastModified());
            String today, yesterday;
            // Both dates go through format2, so comparing the strings compares calendar days in
            // the default time zone and ignores the time of day.
            today = format2.format(new Date());
            Date currentDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            // Calendar.add steps back one day and handles month and year boundaries, so yesterday
            // is correct on the first of a month.
            cal.add(Calendar.DATE, -1);
            yesterday = format2.format(cal.getTime());
            String recent_dateStr = format2.format(finalDate);

            // Example: a file changed today at 09:30 shows "Today,  09:30" with two spaces,
            // because the time pattern starts with a space; one changed the day before shows
            // "Yesterday,  09:30"; anything older shows the full day, month, year and time.
            if (today.equalsIgnoreCase(recent_dateStr))
            {
                SimpleDateFormat formate3 = new SimpleDateFormat(" HH:mm");
                recentTimeFT.setText("Today, " + formate3.format(finalDate));
            } else if (yesterday.equalsIgnoreCase(recent_dateStr))
            {
                SimpleDateFormat formate3 = new SimpleDateFormat(" HH:mm");
                recentTimeFT.setText("Yesterday, " + formate3.format(finalDate));
            } else
            {
                recentTimeFT.setText(format.format(finalDate));
            }
        } else
        {
            headerRecentRL.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_main_menu_selection);

        // Both ad SDKs are started before any banner or interstitial is built from them.
        MobileAds.initialize(this, getString(R.string.ad_app_id));
        AudienceNetworkAds.initialize(MainMenuActivity.this);
        // The interstitial starts loading now so it may be ready by the time a tile is tapped;
        // showAdmobInterstitial skips it while it is not loaded.
        initAdmobFullAd();
        // mAdView must be bound before showBanner, which loads a request into it and attaches its
        // listener.
        mAdView = findViewById(R.id.adView);
        showBanner();

        // Instantiate an AdView view
        ad_View = new com.facebook.ads.AdView(this, getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);
        // Add the ad view to your activity layout
        adContainer.addView(ad_View);
        // Request an ad
        ad_View.loadAd();

        Utility.interstitialAdShow(MainMenuActivity.this, 1);

        // This is the same preferences file where the billing checks store their flags and where
        // the drawer clears the history.
        sharedPreferences = getSharedPreferences("pdfmanager",
                Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.navi_icon);
        // Binding is asynchronous, so the purchase flags are written later from
        // onServiceConnected, not before onCreate returns.
        initAdRemove();
        // Views are looked up before setClickListener registers listeners on them; swapping the
        // two calls would dereference null fields.
        inti();
        setClickListener();

    }

    /**
     * Resets the ads-removed flag, then sets it true if any owned in-app item id equals the ads
     * product string; after a RemoteException the flag stays false.
     */
    private void checkRemoveAdsPurchased(Activity mActivity, IInAppBillingService mService) {
        sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, false)
                .apply();
        try {
            ArrayList<String> skus = null;
            // The first argument is the billing API version; "inapp" limits the result to one-time
            // products, and the null continuation token asks for the first page.
            Bundle querySkus = mService.getPurchases(3, mActivity.getPackageName(),
                    "inapp", null);

            // INAPP_PURCHASE_ITEM_LIST holds plain product id strings, so each element is compared
            // directly without JSON parsing.
            skus = querySkus.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            JSONArray json = new JSONArray(skus);
            if (json.length() >= 0) {
                try {
                    for (int i = 0; i < json.length(); i++) {

                        String productId = json.getString(i);
                        // The comparison ignores case, and several matches just write true again.
                        if (productId.equalsIgnoreCase(mActivity
                                .getResources().getString(R.string.in_app_ads))) {

                            sharedPreferences
                                    .edit()
                                    .putBoolean(Constants.ADSREMOVED,
                                            true)
                                    .apply();
                        }
                    }
                } catch (JSONException e1) {
                    // If reading the array fails, the flag is forced back to false.
                    e1.printStackTrace();
                    sharedPreferences.edit().putBoolean(Constants.ADSREMOVED, false)
                            .apply();

                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all three subscription flags, then sets each flag whose product id appears among the
     * owned subscriptions, so a plan no longer returned by the query ends up false.
     */
    private void checkSubscriptionPurchase(Activity mActivity, IInAppBillingService mService) {
        sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false)
                .apply();
        sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false)
                .apply();
        sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false)
                .apply();
        try {
            ArrayList<String> subs = null;
            // Same query as checkRemoveAdsPurchased, but for "subs", the subscription type.
            Bundle querySkus = mService.getPurchases(3, mActivity.getPackageName(),
                    "subs", null);

            // Unlike the item list, INAPP_PURCHASE_DATA_LIST holds one JSON object string per
            // purchase, so each one is parsed to read its productId.
            subs = querySkus.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            JSONArray json = new JSONArray(subs);

            if (json.length() >= 0) {

                try {
                    for (int i = 0; i < json.length(); i++) {

                        // The loop bound comes from the JSONArray, but the element is read from
                        // the original list; both have the same size because the array was built
                        // from that list.
                        String purchases = subs.get(i);
                        JSONObject job = new JSONObject(purchases);
                        String productId;
                        // Each plan is checked in its own try, so a missing productId resets only
                        // that plan's flag to false, even if an earlier entry had set it.
                        try {
                            productId = job.getString("productId");

                            if (productId.equalsIgnoreCase(mActivity
                                    .getResources().getString(R.string.in_app_one_month))) {

                                sharedPreferences
                                        .edit()
                                        .putBoolean(
                                                Constants.ONEMONTHSUBSCRIBE,
                                                true).apply();

                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false)
                                    .apply();
                        }

                        try {
                            productId = job.getString("productId");
                            if (productId.equalsIgnoreCase(mActivity
                                    .getResources().getString(R.string.in_app_six_month))) {
                                sharedPreferences
                                        .edit()
                                        .putBoolean(Constants.SIXMONTHSUBSCRIBE,
                                                true).apply();
                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false)
                                    .apply();
                        }

                        try {
                            productId = job.getString("productId");

                            if (productId.equalsIgnoreCase(mActivity
                                    .getResources().getString(R.string.in_app_one_year))) {
                                sharedPreferences
                                        .edit()
                                        .putBoolean(Constants.ONEYEARSUBSCRIBE,
                                                true).apply();
                            }
                        } catch (JSONException e) {
                            sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false)
                                    .apply();
                        }
                    }
                } catch (JSONException e1) {
                    // A purchase string that is not valid JSON ends the loop and resets every
                    // subscription flag.
                    e1.printStackTrace();
                    sharedPreferences.edit().putBoolean(Constants.ONEMONTHSUBSCRIBE, false)
                            .apply();
                    sharedPreferences.edit().putBoolean(Constants.SIXMONTHSUBSCRIBE, false)
                            .apply();
                    sharedPreferences.edit().putBoolean(Constants.ONEYEARSUBSCRIBE, false)
                            .apply();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds to the Play Store billing service and runs the purchase checks from onServiceConnected
     * once the binding completes; any exception while binding is swallowed, so the screen still
     * opens.
     */
    private void initAdRemove() {
        try {
            ServiceConnection mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // The raw binder is wrapped in the AIDL proxy before either check calls
                    // getPurchases on it.
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // The ads flag is checked first, then the subscriptions; both checks only
                    // write preferences and update no views.
                    checkRemoveAdsPurchased(MainMenuActivity.this, mService);
                    checkSubscriptionPurchase(
                            MainMenuActivity.this,
                            mService);
                }
            };
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the bind intent explicit and limits it to the Play Store
            // app; newer Android versions reject implicit service intents.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
        }
    }

    /**
     * Binds every tile view by id, pairing each image with its label. It must run after
     * setContentView and before setClickListener and refreshRecent.
     */
    private void inti() {
        drawer = findViewById(R.id.drawer);
        headerRecentRL = findViewById(R.id.recent_rl);
        recentIV = findViewById(R.id.recent_iv);
        recentFileFT = findViewById(R.id.recent_file_name_tv);
        recentTimeFT = findViewById(R.id.recent_file_time_tv);
        seeAllFT = findViewById(R.id.seeall_tv);

        navigationView = findViewById(R.id.nav_view);

        readIV = findViewById(R.id.reader_iv);
        readerFT = findViewById(R.id.reader_tv);

        editIV = findViewById(R.id.edit_iv);
        editFT = findViewById(R.id.edit_tv);

        compressIV = findViewById(R.id.compress_iv);
        compressFT = findViewById(R.id.compress_tv);

        splitIV = findViewById(R.id.split_iv);
        splitrFT = findViewById(R.id.split_tv);

        mergeIV = findViewById(R.id.merge_iv);
        mergeFT = findViewById(R.id.merge_tv);

        rotateIV = findViewById(R.id.rotate_iv);
        rotateFT = findViewById(R.id.rotate_tv);

        pdfToWordIV = findViewById(R.id.pdf_to_word_iv);
        pdfToWordFT = findViewById(R.id.pdf_to_word_tv);

        pdfToExcelIV = findViewById(R.id.pdf_to_excel_iv);
        pdfToExcelFT = findViewById(R.id.pdf_to_excel_tv);

        pdfToPPTIV = findViewById(R.id.pdf_to_ppt_iv);
        pdfToPPTFT = findViewById(R.id.pdf_to_ppt_tv);

        pdfToJPGIV = findViewById(R.id.pdf_to_jpg_iv);
        pdfToJPGFT = findViewById(R.id.pdf_to_jpg_tv);

        wordToPDFIV = findViewById(R.id.word_to_pdf_iv);
        wordToPDFFT = findViewById(R.id.word_to_pdf_tv);

        excelToPDFIV = findViewById(R.id.excel_to_pdf_iv);
        excelToPDFFT = findViewById(R.id.excel_to_pdf_tv);

        pptToPDFIV = findViewById(R.id.ppt_to_pdf_iv);
        pptToPDFFT = findViewById(R.id.ppt_to_pdf_tv);

        jpgToPDFIV = findViewById(R.id.jpg_to_pdf_iv);
        jpgToPDFFT = findViewById(R.id.jpg_to_pdf_tv);

        eSignIV = findViewById(R.id.esign_iv);
        eSignFT = findViewById(R.id.esign_tv);

        unlockIV = findViewById(R.id.unlock_iv);
        unlockFT = findViewById(R.id.unlock_tv);

        protectIV = findViewById(R.id.protect_pdf_iv);
        protectFT = findViewById(R.id.protect_pdf_tv);
    }

    /**
     * Registers this activity on both views of each tile and on the drawer, so onClick and
     * onNavigationItemSelected receive every tap.
     */
    private void setClickListener() {
        recentIV.setOnClickListener(this);
        recentFileFT.setOnClickListener(this);
        recentTimeFT.setOnClickListener(this);
        seeAllFT.setOnClickListener(this);

        readIV.setOnClickListener(this);
        readerFT.setOnClickListener(this);

        editIV.setOnClickListener(this);
        editFT.setOnClickListener(this);

        compressIV.setOnClickListener(this);
        compressFT.setOnClickListener(this);

        navigationView.setNavigationItemSelectedListener(this);

        splitIV.setOnClickListener(this);
        splitrFT.setOnClickListener(this);

        mergeIV.setOnClickListener(this);
        mergeFT.setOnClickListener(this);

        rotateIV.setOnClickListener(this);
        rotateFT.setOnClickListener(this);

        pdfToWordIV.setOnClickListener(this);
        pdfToWordFT.setOnClickListener(this);

        pdfToExcelIV.setOnClickListener(this);
        pdfToExcelFT.setOnClickListener(this);
        pdfToPPTIV.setOnClickListener(this);
        pdfToPPTFT.setOnClickListener(this);
        pdfToJPGIV.setOnClickListener(this);
        pdfToJPGFT.setOnClickListener(this);
        wordToPDFIV.setOnClickListener(this);
        wordToPDFFT.setOnClickListener(this);
        excelToPDFIV.setOnClickListener(this);
        excelToPDFFT.setOnClickListener(this);
        pptToPDFIV.setOnClickListener(this);
        pptToPDFFT.setOnClickListener(this);
        jpgToPDFIV.setOnClickListener(this);
        jpgToPDFFT.setOnClickListener(this);

        eSignIV.setOnClickListener(this);
        eSignFT.setOnClickListener(this);

        unlockIV.setOnClickListener(this);
        unlockFT.setOnClickListener(this);
        protectIV.setOnClickListener(this);
        protectFT.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id, and image and label cases fall through to the same action. Most
        // tools start their screen and then call showAdmobInterstitial; split, merge,
        // PDF-to-Excel, see-all and the recent card start without it.
        switch (view.getId()) {

            case R.id.reader_iv:
            case R.id.reader_tv:
                startActivity(new Intent(this, ReaderPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.edit_iv:
            case R.id.edit_tv:
                // The edit screen receives the extension to list, a "from" tag and the text to
                // show when no file is found.
                Intent in = new Intent(this, EditPDFActivity.class);
                in.putExtra("extension", "pdf");
                in.putExtra("from", "edit");
                in.putExtra("noMsg", "PDF file not found !!!");
                startActivity(in);
                showAdmobInterstitial();
                break;

            case R.id.compress_iv:
            case R.id.compress_tv:
                startActivity(new Intent(this, CompressPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.split_iv:
            case R.id.split_tv:
                startActivity(new Intent(this, SplitPDFActivity.class));
                break;

            case R.id.merge_iv:
            case R.id.merge_tv:
                startActivity(new Intent(this, MergePDFActivity.class));
                break;

            case R.id.rotate_iv:
            case R.id.rotate_tv:
                startActivity(new Intent(this, RotatePDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.recent_iv:
            case R.id.recent_file_name_tv:
            case R.id.recent_file_time_tv:
                // From Android 6.0, storage permission is granted at run time; when it is missing
                // it is requested with code 3, and onRequestPermissionsResult opens the file once
                // granted. Older versions grant it at install, so the file opens directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openRecentTop();
                    } else {
                        ActivityCompat.requestPermissions(MainMenuActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }

                } else {
                    openRecentTop();
                }
                break;

            case R.id.seeall_tv:
                // Opens the full recent list, since the card shows only its first entry.
                startActivity(new Intent(this, RecentAllActivity.class));
                break;

            case R.id.pdf_to_word_iv:
            case R.id.pdf_to_word_tv:
                startActivity(new Intent(this, PDFToWordActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.pdf_to_excel_iv:
            case R.id.pdf_to_excel_tv:
                startActivity(new Intent(this, PDFToExcelActivity.class));
                break;

            case R.id.pdf_to_ppt_iv:
            case R.id.pdf_to_ppt_tv:
                startActivity(new Intent(this, PDFToPPTActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.pdf_to_jpg_iv:
            case R.id.pdf_to_jpg_tv:
                startActivity(new Intent(this, PDFToJPGActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.word_to_pdf_iv:
            case R.id.word_to_pdf_tv:
                startActivity(new Intent(this, WordToPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.excel_to_pdf_iv:
            case R.id.excel_to_pdf_tv:
                startActivity(new Intent(this, ExcelToPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.ppt_to_pdf_iv:
            case R.id.ppt_to_pdf_tv:
                startActivity(new Intent(this, PPTToPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.jpg_to_pdf_iv:
            case R.id.jpg_to_pdf_tv:
                startActivity(new Intent(this, JPGToPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.esign_iv:
            case R.id.esign_tv:
                startActivity(new Intent(this, ESignPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.unlock_iv:
            case R.id.unlock_tv:
                startActivity(new Intent(this, UnlockPDFActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.protect_pdf_iv:
            case R.id.protect_pdf_tv:
                startActivity(new Intent(this, ProtectPDFActivity.class));
                showAdmobInterstitial();
                break;
        }
    }


    /**
     * Creates the single interstitial, starts its first load and attaches a listener that reloads
     * it after it closes.
     */
    private void initAdmobFullAd() {
        mInterstitialAd = new InterstitialAd(MainMenuActivity.this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.intersial_ad));

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {

            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            // A shown interstitial cannot be shown again, so a fresh load is needed; loadAdmobAd
            // skips the request if an ad is still loaded.
            public void onAdClosed() {
                // Load the next Interstitial.
                loadAdmobAd();

            }

            public void onAdOpened() {
            }
        });
    }


    /**
     * Load/Reload an ad to display from the device
     **/
    private void loadAdmobAd() {
        // The null check covers calls made before initAdmobFullAd, and isLoaded keeps a ready ad
        // from being replaced.
        if (mInterstitialAd != null) {
            if (!mInterstitialAd.isLoaded()) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /****
     * Show Interstitial ad
     ****/
    public void showAdmobInterstitial() {
        // Shows nothing while the ad is still loading or has failed, so a tap never waits for an
        // ad.
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Loads a banner request into the layout's mAdView; once it loads, the view is made visible
     * and a separately built AdView is placed inside it.
     */
    private void showBanner() {

        // Load Banner Ad
        final AdView adView = new AdView(MainMenuActivity.this);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.banner_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request goes to mAdView, the view from the layout, not to the locally built adView.
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
                // A refreshed banner loads again: the view added last time is taken out first.
                if (adView != null) {
                    mAdView.removeView(adView);
                }
                mAdView.addView(adView);
            }


            public void onAdFailedToLoad(int errorCode) {
            }

            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

        });
        adView.removeAllViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any grant here opens the recent file; only the first
        // result is read because one permission was requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openRecentTop();
        } else {
            // A denial, or an empty result from a cancelled request, shows the storage-permission
            // message instead.
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
        }
    }

    /**
     * Opens the recent file by type: PDFs in the app's own viewer, image folders in its folder
     * browser, and anything else in whatever external app accepts it. A file deleted since the
     * list was built produces a toast instead.
     */
    void openRecentTop() {
        if (recentFile.exists()) {
            if (Utility.getFileExtension(recentFile).toLowerCase().endsWith("pdf")) {


                // The path is parsed as it is, with no scheme, so the viewer receives the plain
                // filesystem path as its data.
                Uri path = Uri.parse(recentFile.toString());

                Intent pdfViewIntent = new Intent(getApplicationContext(), PdfViewActivity.class);
                pdfViewIntent.setAction(Intent.ACTION_VIEW);
                pdfViewIntent.setData(path);
                startActivity(pdfViewIntent);

            } else if (recentFile.toString().endsWith("_JPGs")) {
                // The folder path goes in as an extra, along with the text to show when the folder
                // holds no images.
                Intent jpgExploreIntent = new Intent(getApplicationContext(), JPGExploreActivity.class);
                jpgExploreIntent.putExtra("filepath", recentFile.toString());
                jpgExploreIntent.putExtra("msg", "Folder empty found !!!");
                startActivity(jpgExploreIntent);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                // From Android 6.0 a FileProvider content URI is used, whose authority must match
                // the provider declared for the app; older versions pass a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(MainMenuActivity.this, getString(R.string.file_provider_authority), recentFile);
                } else {
                    uri = Uri.fromFile(recentFile);
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(uri, "application/*");
                startActivity(i);
            }
        } else {
            Utility.ToastMassage(this, "File Not Found");
        }
    }

    /**
     * Handles only the toolbar navigation icon, toggling the drawer from the start edge.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returns false for every item, so the tapped item is not shown as selected in the drawer.
        switch (item.getItemId()) {

            case R.id.clear_history:
                // Same "pdfmanager" file as the sharedPreferences field; writing an empty RECENT
                // string makes refreshRecent hide the card, because it treats an empty entry as no
                // history.
                SharedPreferences preferences = getSharedPreferences("pdfmanager",
                        Context.MODE_PRIVATE);

                preferences.edit().putString(Constants.RECENT, "").apply();
                refreshRecent();
                break;

            case R.id.storage_path:
                // Shows the fixed Constants.MY_DIR path in a dialog titled "Your storage Path".
                Utility.showDialogWithNoAction(this,
                        "Your storage Path", Constants.MY_DIR);
                break;

            case R.id.rate_us:
                // The market scheme opens the Play Store app; the flags keep the store page out of
                // this task's history and let it open as a separate task.
                Uri uri = Uri.parse("market://details?id="+getApplicationContext().getPackageName());
                Intent gotoPlaystore = new Intent(Intent.ACTION_VIEW, uri);
                gotoPlaystore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(gotoPlaystore);
                } catch (ActivityNotFoundException e) {
                    // Without a store app, the same page opens through the web URL in whatever app
                    // handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                break;

            case R.id.in_app_purchase:
                startActivity(new Intent(this, InAppPurchaseActivity.class));
                break;

            case R.id.share:
                // Shares a plain-text store link built from this app's package name through the
                // system share sheet.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(share);
                break;

            default:
                break;
        }
        return false;
    }
}
