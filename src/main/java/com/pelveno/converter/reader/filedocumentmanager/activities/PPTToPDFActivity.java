/*
 * Converts a PowerPoint file to PDF through a remote service, or, when no file is given, lets the
 * user pick one first. When the starting intent carries a file path, onCreate uploads the file.
 * UploadResponseHandler then takes the returned document id, fires the convert request and starts
 * status polling. StatusResponseHandler repeats the poll until the reply ends it, then opens the
 * download screen with the result URL. The progress dialog, base URL, file and document id are
 * fields shared by these steps, and only the upload path sets them before any poll reads them.
 * Picking a file instead goes through the storage permission and a timed ad pause before leaving
 * for the file list.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PPTToPDFActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "PPTToPDFActivity ";
    private Activity activity;
    /**
     * Set from the filepath extra in onCreate; the status handler later builds the PDF name from
     * it.
     */
    private File file;
    /**
     * Document id returned by the upload, used in the convert, status and download URLs.
     */
    private String responseId;
    /**
     * Shown when the upload starts and dismissed by whichever handler ends the run.
     */
    private Dialog progressDialog;
    /**
     * Assigned only when an upload starts, so it is null on a screen that waits for a file to be
     * chosen.
     */
    private String baseUrlStr;
    /**
     * Created and loaded in onCreate, shown after the picker opens, destroyed in onDestroy.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_to_pdf);

        // The interstitial starts loading here, early; displayFBInterstitial later shows it only
        // if loading has finished by then.
        AudienceNetworkAds.initialize(this);
        showFBInterstitial();

        activity = this;

        /*Ads*/
        if (!(PDFManagerApplication.getAdRemoved())) {
            final AdView adView = findViewById(R.id.adView);
            // The banner stays gone until an ad actually loads, so a failed load leaves no empty
            // space.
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

        LinearLayout header_title_ll = findViewById(R.id.header_title_ll);
        header_title_ll.setBackgroundColor(getResources().getColor(R.color.colorPPTToPDF));
        TextView title = findViewById(R.id.title);
        title.setText("PPT to PDF");
        ImageView back_iv = findViewById(R.id.back_iv);
        back_iv.setOnClickListener(this);

        ImageView from_iv = findViewById(R.id.from_iv);
        from_iv.setImageResource(R.drawable.ppt);
        ImageView to_iv = findViewById(R.id.to_iv);
        to_iv.setImageResource(R.drawable.pdf);
        TextView desc_tv = findViewById(R.id.desc_tv);
        desc_tv.setText(getResources().getString(R.string.desc_ppt_to_pdf));
        TextView plus_tv = findViewById(R.id.plus_tv);
        plus_tv.setBackgroundColor(getResources().getColor(R.color.colorPPTToPDF));
        plus_tv.setText("Select PPT");
        plus_tv.setOnClickListener(this);

        String path = getIntent().getStringExtra("filepath");
        // A missing extra becomes an empty string, so both null and empty mean no upload, and the
        // screen just waits for a file to be chosen.
        path = (path == null) ? "" : path;
        if (!path.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLPPTToPDF();
                file = new File(path);
                RequestParams params = new RequestParams();
                // Fixed conversion options are sent as form fields next to the file; putting the
                // File throws FileNotFoundException when it cannot be found, which is caught
                // below.
                try {
                    params.put("BIE", "");
                    params.put("outF", "PDF");
                    params.put("jCompatibility", "pdf17");
                    params.put("tiffMP", "tiffMP");//fax_g3 in docstotiff
                    params.put("jRotate", "PageByPage");//None in docstotiff
                    params.put("OI", "sRGB");//color in imagestotiff
                    params.put("bmpT", "bmp1");//bmp0 in docstotiff
                    params.put("pngT", "png1");//png0 in docstotiff
                    params.put("pcxT", "pcx1");//pcx0 in docstotiff
                    params.put("tiffT", "tif1");//tif0 in docstotiff
                    params.put("jpegQ", "30");
                    params.put("jRes", "300");//150 in docstotiff
                    params.put("dMethod", "browser");
                    params.put("userEmail", "");
                    params.put("doc_file", file);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The reply goes to UploadResponseHandler, whose onStart shows the converting
                    // dialog before the request runs.
                    client.post(activity, baseUrlStr + "pdfconvert/upload.aspx", params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(this, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(this, getResources().getString(R.string.no_internet));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Before API 23, storage permission is granted at install time, so the picker
                // opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as denied; a denial closes the screen rather than leaving
        // it with no way to choose a file.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            // Non-cancellable, so the user cannot act during the fixed three-second wait below.
            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            pd.setCancelable(false);
            pd.show();

            new Handler().postDelayed(new Runnable() {

                // Using handler with postDelayed called runnable run method

                @Override
                public void run() {
                    pd.dismiss();

                    Intent i = new Intent(activity, FileExploreSingleActivity.class);
                    i.putExtra("extension", "ppt/pptx");
                    i.putExtra("from", "ppttopdf");
                    i.putExtra("noMsg", "PPT file not found !!!");
                    startActivity(i);

                    // The picker starts first and the interstitial, if loaded, is shown over it;
                    // finish then drops this screen, so going back from the picker does not return
                    // here.
                    displayFBInterstitial();
                    finish();
                }
            }, 3 * 1000); // wait for 3 seconds
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /*------------FBInterstitial---------------*/

    public void showFBInterstitial() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    public void displayFBInterstitial() {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Handles the upload reply: on success, conversion and polling start; a failed request or a
     * bad URL ends the run with a toast and the dialog dismissed.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // The whole body, decoded with the platform default charset, is used as the id without
            // trimming.
            responseId = new String(response);
            try {
                String URLStr = baseUrlStr + "pdfconvert/convert.aspx?docid=" + responseId;
                URL url = new URL(URLStr);
                // This request starts the conversion. Its reply is not read: the status polls
                // below tell how the conversion ends.
                new AsyncHttpClient().get(activity, url.toString(), new BlackholeHttpResponseHandler());

                // r lies in [0, 0.99); for example, r = 0.25 gives t = "0.2500000000000000". It is
                // made once here, so every later poll repeats this same URL and t.
                double r = Math.random() * 0.99f;
                String t = String.format("%.16f", r);

                AsyncHttpClient client = new AsyncHttpClient();
                String statusUrl = baseUrlStr + "pdfconvert/checkstatus.aspx?docid=" + responseId + "&t=" + t;
                client.get(activity, statusUrl, new StatusResponseHandler(statusUrl));

            } catch (MalformedURLException e) {
                // Both catches end the run the same way: a toast, and the dialog dismissed.
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            } catch (IOException e) {
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Polls checkstatus.aspx. "done" opens the download screen, "wait" polls again with the same
     * URL, and any other reply ends in failure. Matching ignores case. Polling stops once the
     * screen was left.
     */
    private class StatusResponseHandler extends AsyncHttpResponseHandler {
        /**
         * Kept so a wait reply can reissue the identical request.
         */
        String statusUrl;

        StatusResponseHandler(String url) {
            statusUrl = url;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // A screen that was left stops polling and opens nothing.
            if (isDestroyed()) {
                return;
            }
            String s = new String(response);
            if (s.equalsIgnoreCase("done")) {
                Utility.loadingDialogDismiss(progressDialog);
                // The PDF takes the source file's name from Utility.getFileName with .pdf
                // appended; if that returns "slides", the download URL is baseUrlStr + "docs/" +
                // id + "/slides.pdf" and the local target is MY_DIR + "slides.pdf".
                String name = Utility.getFileName(file) + ".pdf";
                String urlStr = baseUrlStr + "docs/" + responseId + "/" + name;
                String path = Constants.MY_DIR + name;
                // The color resource is read as a string and passed on with the title to the
                // download screen.
                String color = getResources().getString(R.color.colorPPTToPDF);
                Intent i = new Intent(activity, DownloadActivity.class);
                i.putExtra("fromTitle", "PPT to PDF");
                i.putExtra("urlStr", urlStr);
                i.putExtra("filePath", path);
                i.putExtra("color", color);
                startActivity(i);
            } else if (s.equalsIgnoreCase("wait")) {
                AsyncHttpClient client = new AsyncHttpClient();
                // The next poll is sent as soon as this reply arrives, with a fresh handler for
                // the same URL.
                client.get(activity, statusUrl, new StatusResponseHandler(statusUrl));
            } else {
                Utility.loadingDialogDismiss(progressDialog);
                Utility.ToastMassage(activity, "Fail  !!!");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // A network or HTTP error on any poll ends polling, as an unknown reply does.
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial made in onCreate goes with this screen.
        interstitialAd.destroy();
    }
}
