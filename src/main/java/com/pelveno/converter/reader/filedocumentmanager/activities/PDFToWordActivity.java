/*
 * Uploads a PDF to a remote server, polls until the server reports a result, and opens
 * DownloadActivity with the link to the Word output. A "filepath" extra makes onCreate show the
 * loading dialog and post the file through SendPostRequest. The reply lands on sendPostHandler,
 * which extracts the job id and starts the status loop on getStatusHandler. The plus button leads
 * through a storage permission check to openFileListActivity. That method shows a three-second
 * "Loading Ads" dialog, displays the interstitial loaded in onCreate if it is ready, then opens
 * the file picker and finishes this screen. The dialog, base URL, job id and file path are fields
 * shared by these callbacks.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendGetRequest;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToWordActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout titleLinearLayout;
    TextView titleTV, descTV;
    ImageView backIV, fromIV, toIV, selectFileIV;

    /**
     * baseUrlStr is assigned only when an upload is sent. uploadURL and getStatusURL are relative
     * paths appended to it. filePathStr becomes "" rather than null when the extra is absent.
     */
    String baseUrlStr, uploadURL = "upload.instant.php", filePathStr;
    /**
     * responseStr keeps the last upload reply text. downloadURL keeps the cleaned link from the
     * "converted" reply.
     */
    String responseStr, downloadURL;
    String jobID, getStatusURL = "getIsConverted.php?jobId=";

    /**
     * Both handlers are built before their requests are sent. getStatusHandler is rebuilt before
     * every status request.
     */
    Handler sendPostHandler, getStatusHandler;
    /**
     * Shown in onCreate before the upload, and dismissed on each path that ends the job.
     */
    Dialog progressDialog;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_another);

        // The Audience Network SDK is initialised before the interstitial is created and loaded on
        // the next line.
        AudienceNetworkAds.initialize(this);
        // Despite its name, this call only loads the ad; nothing appears on screen until
        // displayFBInterstitial finds it loaded.
        showFBInterstitial();

        if (!PDFManagerApplication.getAdRemoved()) {
            final AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });


            adView.loadAd(adRequest);
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToDoc));


        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to Word");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);

        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.doc);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_word));

        TextView plusTv = findViewById(R.id.plus_tv);
        plusTv.setBackgroundColor(getResources().getColor(R.color.colorPDFToDoc));
        plusTv.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepath");


        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {

            // The handler is built before the network check, so it exists whenever the post below
            // is sent.
            initPostHandler();
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLPDFToWord();
                HashMap<String, String> hashMap = new HashMap<>();
                // The dialog is shown before the request is sent, so it is up even if the upload
                // fails immediately.
                progressDialog = Utility.loadingDialogShow(PDFToWordActivity.this, getResources().getString(R.string.converting_file));
                // The map of extra form fields is empty, so only the file goes up, under the field
                // name "Filedata". The two execute arguments are the full upload URL and the local
                // path.
                new SendPostRequest(this, sendPostHandler, hashMap, "Filedata").execute(baseUrlStr + uploadURL, filePathStr);
            } else {
                Utility.ToastMassage(PDFToWordActivity.this, getString(R.string.no_internet));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is ignored and only the first result is read. An empty result, as on a
        // cancelled request, counts as denied: the screen shows a toast and closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void initPostHandler() {
        sendPostHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // msg.obj carries the upload reply from SendPostRequest; its text is kept in
                // responseStr before parsing.
                responseStr = msg.obj.toString();

                JSONObject mainJSONObj;
                try {
                    mainJSONObj = new JSONObject(responseStr);
                    String status = mainJSONObj.getString("status");
                    // Only the string "1" counts as success. Any other value, or a reply that is
                    // not valid JSON, closes the dialog with a failure toast.
                    if (status.equalsIgnoreCase("1")) {
                        jobID = mainJSONObj.getString("jobId");
                        initGetStatusHandler();
                        // nextInt(9) gives 0 to 8 here, and the value is sent as-is in the rand
                        // parameter.
                        int random = new Random().nextInt(9);
                        new SendGetRequest(PDFToWordActivity.this, getStatusHandler).execute(baseUrlStr + getStatusURL + jobID + "&rand=" + random);
                    } else {
                        Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }

                } catch (JSONException e) {
                    Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }

                return true;
            }
        });

    }

    /**
     * Builds the handler for each status reply. A "converting" reply sends the next request
     * immediately, with no delay. The loop ends only on "converted", any other status, invalid
     * JSON, or once the screen was left.
     */
    private void initGetStatusHandler() {
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A screen that was left stops polling and opens nothing.
                if (isDestroyed()) {
                    return true;
                }
                String resultStr = msg.obj.toString();
                JSONObject mainJSONObj;
                try {
                    mainJSONObj = new JSONObject(resultStr);
                    String status = mainJSONObj.getString("status");
                    // Trimming lets values padded with spaces or newlines still match the
                    // comparisons below.
                    status = status.trim();
                    if (status.equalsIgnoreCase("converted")) {
                        Utility.loadingDialogDismiss(progressDialog);
                        downloadURL = mainJSONObj.getString("download_url");
                        downloadURL = downloadURL.trim();
                        // Every slash is stripped before the link is joined to baseUrlStr. For
                        // example, "/doc9.docx" becomes baseUrlStr + "doc9.docx".
                        downloadURL = downloadURL.replace("/", "");
                        File file = new File(filePathStr);
                        String fileName = Utility.getFileName(file);
                        String urlStr = baseUrlStr + downloadURL;
                        // The local output path always ends in ".docx", built from MY_DIR and the
                        // name Utility.getFileName gives for the uploaded file.
                        String filePath = Constants.MY_DIR + fileName + ".docx";
                        // The header color is read as a string resource so DownloadActivity can
                        // receive it as an extra.
                        String color = getResources().getString(R.color.colorPDFToDoc);

                        Intent downloadIntent = new Intent(PDFToWordActivity.this, DownloadActivity.class);
                        downloadIntent.putExtra("fromTitle", "PDF To Word");
                        downloadIntent.putExtra("urlStr", urlStr);
                        downloadIntent.putExtra("filePath", filePath);
                        downloadIntent.putExtra("color", color);
                        startActivity(downloadIntent);
                    } else if (status.equalsIgnoreCase("converting")) {
                        // A fresh handler replaces the field before the next request, so that
                        // request's reply goes to the new callback.
                        initGetStatusHandler();
                        // Unlike the PPT screen, 0 is not remapped here, so rand spans 0 to 8 on
                        // every status request.
                        int random = new Random().nextInt(9);
                        new SendGetRequest(PDFToWordActivity.this, getStatusHandler).execute(baseUrlStr + getStatusURL + jobID + "&rand=" + random);
                    } else {
                        Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(PDFToWordActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                return true;
            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.plus_tv:
                // From API 23, storage access needs a runtime grant. Below that, the picker opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        openFileListActivity();
                    } else {
                        // The request code 3 is passed but never checked in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(PDFToWordActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
            case R.id.back_iv:
                finish();
                break;
        }
    }

    private void openFileListActivity() {

        // Offline, only a toast is shown and no dialog or ad step runs.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            // The dialog cannot be cancelled, so the user waits the full 3000 ms while the
            // interstitial has time to finish loading.
            pd.setCancelable(false);

            pd.show();
            // The handler is bound to the main thread's looper because it is created on the UI
            // thread. The runnable therefore runs there 3000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    Intent intent = new Intent(PDFToWordActivity.this, FileExploreSingleActivity.class);
                    intent.putExtra("extension", "pdf");
                    intent.putExtra("from", "pdftoword");
                    intent.putExtra("noMsg", "PDF file not found !!!");
                    // Shown just before the picker starts. If the ad is not loaded yet, nothing is
                    // shown and the picker opens straight away.
                    displayFBInterstitial();
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so leaving the picker
                    // does not return here.
                    finish();
                }
            }, 3000);
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }

    }

    /**
     * All listener callbacks are empty, so load errors and dismissals change nothing. The ad is
     * either ready when displayFBInterstitial checks it, or it is skipped.
     */
    public void showFBInterstitial() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();
    }

    public void displayFBInterstitial() {
        // Checking isAdLoaded keeps show() from running on an ad that failed or is still loading.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial made in onCreate goes with this screen.
        interstitialAd.destroy();
    }
}
