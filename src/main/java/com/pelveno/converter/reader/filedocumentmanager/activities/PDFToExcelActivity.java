/*
 * Converts a chosen PDF to an Excel workbook through a remote service, and also sets up a banner
 * ad and an Audience Network interstitial. When the screen is started with a "filepath" extra,
 * onCreate uploads that file. The job id from the upload reply starts a chain of status GETs, each
 * built by initGetStatusHandler, until a reply says "converted" and DownloadActivity opens with
 * the result URL and a target path. Without the extra, the select button checks storage
 * permission, waits three seconds behind a dialog, opens the PDF picker and closes this screen.
 * The loading dialog, base URL, job id and file path are fields that these steps share.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToExcelActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout titleLinearLayout;

    TextView titleTV, descTV;

    ImageView backIV, fromIV, toIV, selectFileIV;

    /**
     * Relative path; the upload posts to baseUrlStr with this appended.
     */
    String uploadURL = "upload.instant.php";

    /**
     * Ends in "jobId=", so the job id is appended directly, followed by a "&rand=" parameter.
     */
    String getStatusURL = "getIsConverted.php?jobId=";

    Dialog dialog;

    /**
     * sendPostHandler receives the upload reply; getStatusHandler is replaced by a new instance
     * before every status GET.
     */
    Handler sendPostHandler, getStatusHandler;

    /**
     * Set by the handlers: responseStr from the upload reply, jobID from it for every poll, and
     * downloadURL from the final status reply.
     */
    String responseStr, jobID, downloadURL;

    /**
     * baseUrlStr is set only when an upload starts, and every later poll and the download URL
     * reuse it; filePathStr is "" when no file was passed in.
     */
    String baseUrlStr, filePathStr;

    /**
     * Created and loaded in onCreate through showFBInterstitial, shown by displayFBInterstitial
     * and released in onDestroy.
     */
    private InterstitialAd interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_to_another);

        //fb audience network
        AudienceNetworkAds.initialize(PDFToExcelActivity.this);
        //loading the interstitial ad
        showFBInterstitial();

        // The banner stays GONE until onAdLoaded fires, so a failed load takes no space; the whole
        // block is skipped when ads are removed.
        if (!PDFManagerApplication.getAdRemoved()) {
            AdView adView = findViewById(R.id.adView);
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToExcel));

        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to Excel");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);

        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.excel);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_excel));

        TextView selectFileTV = findViewById(R.id.plus_tv);
        selectFileTV.setBackgroundColor(getResources().getColor(R.color.colorPDFToExcel));
        selectFileTV.setOnClickListener(this);

        // A null extra becomes "", so the upload block below runs only when a path was passed in.
        filePathStr = getIntent().getStringExtra("filepath");

        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {

            // Built before the network check, so the handler exists before SendPostRequest can
            // reply; when offline it is never used.
            initPostHandler();

            if (Utility.isNetworkConnected(getApplicationContext())) {

                baseUrlStr = Constants.getBaseURLPDFToExcel();

                Map<String, String> param = new HashMap<>();

                // The dialog stays up through the upload and every status poll, and the success
                // and failure branches of both handlers dismiss it.
                dialog = Utility.loadingDialogShow(PDFToExcelActivity.this, getResources().getString(R.string.converting_file));

                // No form fields are sent; the file goes in the part named "Filedata" to
                // baseUrlStr + uploadURL.
                new SendPostRequest(PDFToExcelActivity.this, sendPostHandler, param, "Filedata").execute(baseUrlStr + uploadURL, filePathStr);

            } else {
                Utility.ToastMassage(PDFToExcelActivity.this, getString(R.string.no_internet));
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is not checked. A grant in the first slot opens the picker, while a denial
        // or an empty result, as from a cancelled request, shows a toast and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            openFileListActivity();

        } else {
            Utility.ToastMassage(PDFToExcelActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }


    /**
     * Handles the upload reply. A status of "1" means the job was accepted, and its jobId starts
     * the first status poll; any other status or unparsable JSON shows a failure toast and
     * dismisses the dialog.
     */
    private void initPostHandler() {

        sendPostHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                responseStr = msg.obj.toString();

                try {

                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {

                        jobID = jsonObject.getString("jobId");
                        // This must run before the GET below, which is handed the current
                        // getStatusHandler field.
                        initGetStatusHandler();

                        Random random = new Random();
                        // nextInt(9) gives 0 to 8. For example, job id 42 with a draw of 5 polls
                        // baseUrlStr + "getIsConverted.php?jobId=42&rand=5".
                        int rndm = random.nextInt(9);

                        String finalURL = baseUrlStr + getStatusURL + jobID + "&rand=" + rndm;
                        Log.e("TAG", "finalURL: " + finalURL);

                        new SendGetRequest(PDFToExcelActivity.this, getStatusHandler).execute(finalURL);

                    } else {
                        Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(dialog);
                    }

                } catch (JSONException e) {

                    Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(dialog);
                }

                return true;
            }
        });
    }


    /**
     * Handles one status poll. "converted" dismisses the dialog and hands off the download.
     * "converting" builds a fresh handler and sends another GET right away, so polling repeats
     * until a different status arrives or the screen was left. Any other status or a JSON error
     * ends in the failure toast and dismisses the dialog.
     */
    private void initGetStatusHandler() {

        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A screen that was left stops polling and opens nothing.
                if (isDestroyed()) {
                    return true;
                }

                try {

                    JSONObject jsonObject = new JSONObject(msg.obj.toString());

                    String status = jsonObject.getString("status").trim();

                    if (status.equalsIgnoreCase("converted")) {

                        Utility.loadingDialogDismiss(dialog);

                        downloadURL = jsonObject.getString("download_url").trim();
                        // Every slash is removed, so "/out/file.xlsx" becomes "outfile.xlsx"
                        // before it is appended to baseUrlStr.
                        downloadURL = downloadURL.replace("/", "");

                        // The target path is MY_DIR, plus the name Utility.getFileName returns for
                        // the source file, plus ".xlsx"; the color resource is passed on as its
                        // text value.
                        String filename = Utility.getFileName(new File(filePathStr));
                        String urlstr = baseUrlStr + downloadURL;
                        String filepath = Constants.MY_DIR + filename + ".xlsx";
                        String color = getResources().getString(R.color.colorPDFToExcel);

                        Intent intent = new Intent(PDFToExcelActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "PDF To Excel");
                        intent.putExtra("urlStr", urlstr);
                        intent.putExtra("filePath", filepath);
                        intent.putExtra("color", color);
                        startActivity(intent);

                    } else if (status.equalsIgnoreCase("converting")) {

                        // still converting: poll the status again
                        initGetStatusHandler();

                        // No delay is added, so the next GET goes out as soon as this reply is
                        // handled, and each poll draws a new rand value.
                        Random random = new Random();
                        int rndm = random.nextInt(9);

                        String finalURL = baseUrlStr + getStatusURL + jobID + "&rand=" + rndm;

                        new SendGetRequest(PDFToExcelActivity.this, getStatusHandler).execute(finalURL);

                    } else {
                        Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(dialog);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Utility.ToastMassage(PDFToExcelActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(dialog);
                }

                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:

                // Below API 23 the storage permission is granted at install, so the picker opens
                // directly. From API 23 on it is requested with code 3, and the answer arrives in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(PDFToExcelActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    private void openFileListActivity() {

        if (Utility.isNetworkConnected(getApplicationContext())) {

            // Not cancellable, so the user cannot act during the fixed 3000 ms wait before the
            // picker opens.
            final ProgressDialog pd = new ProgressDialog(PDFToExcelActivity.this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            pd.setCancelable(false);
            pd.show();

            // Created on the main thread, so run() executes there after 3000 ms.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    pd.dismiss();

                    Intent intent = new Intent(PDFToExcelActivity.this, FileExploreSingleActivity.class);
                    intent.putExtra("extension", "pdf");
                    intent.putExtra("from", "pdftoexcel");
                    intent.putExtra("noMsg", "PDF file not found !!!");
                    startActivity(intent);
                    // The interstitial appears only if it has already finished loading; otherwise
                    // nothing is shown. finish() then closes this screen and leaves the picker on
                    // top.
                    displayFBInterstitial();
                    finish();
                }
            }, 3000);

        } else {
            Utility.ToastMassage(PDFToExcelActivity.this, getString(R.string.no_internet));
        }

    }

    //To create and load the fb interstitial ad
    public void showFBInterstitial() {

        // Creating a interstitial ad instance
        interstitialAd = new InterstitialAd(PDFToExcelActivity.this, getString(R.string.fb_interstitial));
        //setting the listener for the callbacks
        interstitialAd.setAdListener(new InterstitialAdListener() {
            // All callbacks are empty: a load error is ignored, and displayFBInterstitial checks
            // isAdLoaded rather than reacting to onAdLoaded.
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }
        });

        //loading the interstitial ad
        interstitialAd.loadAd();
    }

    //Shows the interstitial ad if it is loaded
    public void displayFBInterstitial() {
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
