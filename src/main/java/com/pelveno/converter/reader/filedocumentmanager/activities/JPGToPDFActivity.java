/*
 * Uploads one JPG image to a remote conversion service and, once the service reports success,
 * opens DownloadActivity for the resulting PDF. When started with a non-empty "filepath" extra,
 * onCreate posts the file to OldUpload.ashx. UploadResponseHandler then shows the converting
 * dialog, and on a "Success" body builds the ConvertImage JSON and hands it, with startHandler, to
 * SendPostJSONStrRequest. startHandler turns that request's reply into a download URL. The fields
 * folderName, fileName, outputFolder, baseUrlStr and file are set at one step of this chain and
 * read at a later one, so the steps must run in this order. Without the extra, the screen only
 * offers the Select Image button, which leads to JPGSingleSelectionActivity.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Activity;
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
import com.loopj.android.http.RequestParams;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostJSONStrRequest;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPGToPDFActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "JPGToPDFActivity ";
    private Activity activity;
    LinearLayout titleLinearLayout;
    TextView titleTV, descTV;
    ImageView fromIV, toIV;
    /**
     * Set during one conversion: folderName names the upload batch in the query string and again
     * in the convert request, fileName is the name the image is uploaded under, and outputFolder
     * names the result and is reused in the download URL.
     */
    String downloadURL, baseUrlStr, fileName, folderName, outputFolder;
    private File file;
    /**
     * The converting dialog, created in UploadResponseHandler.onStart and closed by whichever step
     * ends the chain.
     */
    Dialog progressDialog;
    /**
     * Built by initStartHandler just before the convert request starts; it receives that request's
     * reply as msg.obj.
     */
    private Handler startHandler;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_to_pdf);
        AudienceNetworkAds.initialize(this);
        // Loading starts here so the interstitial has time to become ready before
        // openFileListActivity tries to show it, about three seconds after a tap.
        showFBInterstitial();
        activity = this;
        // The banner is requested only when ads have not been removed, and it stays hidden until
        // onAdLoaded fires, so a failed load leaves no empty space.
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorJPGToPDF));
        titleTV = findViewById(R.id.title);
        titleTV.setText("JPG to PDF");
        ImageView backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.jpg);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.pdf);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_jpg_to_pdf));
        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorJPGToPDF));
        plusTV.setText("Select Image");
        plusTV.setOnClickListener(this);

        String filePathStr = getIntent().getStringExtra("filepath");
        // A missing extra becomes "", so equalsIgnoreCase is never called on null, and in either
        // case no upload starts.
        filePathStr = (filePathStr == null) ? "" : filePathStr;
        if (!filePathStr.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                // Eight random characters identify this upload on the service; they go in the
                // Random query parameter and again as FolderName in the convert request.
                folderName = Utility.getRandomAlphaNumeric(8);
                baseUrlStr = Constants.getBaseURLJPGToPDF();
                file = new File(filePathStr);
                RequestParams param = new RequestParams();
                try {
                    // The name is "o_" plus 27 random characters plus ".jpg", 33 characters in
                    // all. The same string is the upload name and both ids[0] and FileName in the
                    // convert request.
                    fileName = "o_" + Utility.getRandomAlphaNumeric(27) + ".jpg";
                    param.put("name", fileName);
                    // Chunk 0 of 1 means the whole file goes in a single chunk.
                    param.put("chunk", "0");
                    param.put("chunks", "1");
                    // put with a File throws FileNotFoundException when the path does not exist,
                    // and the catch below turns that into a toast before any request is sent.
                    param.put("file", file);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The target is baseUrlStr + "OldUpload.ashx?Random=" + folderName, and the
                    // replies arrive at UploadResponseHandler.
                    client.post(activity, (baseUrlStr + "OldUpload.ashx?Random=" + folderName), param, new UploadResponseHandler());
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
                // Runtime permission is needed only from Android 6.0 (API 23) on; older versions
                // grant it at install time, so the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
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
        // A grant of the first requested permission opens the picker. A denial, or an empty result
        // as happens when the request is interrupted, shows a toast and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        // Shows a non-cancelable Loading Ads dialog for 3000 ms, then opens the image picker,
        // shows the interstitial if it has loaded by then, and finishes this screen. With no
        // network, nothing opens.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            pd.setCancelable(false);
            pd.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    Intent intent = new Intent(JPGToPDFActivity.this, JPGSingleSelectionActivity.class);
                    startActivity(intent);
                    displayFBInterstitial();
                    finish();
                }
            }, 3000);
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /**
     * The dialog opened in onStart stays up through the convert request. It is closed on upload
     * failure, on a reply other than "Success", on a JSON error, or when the convert reply reaches
     * startHandler.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
            String responseStr = new String(bytes);
            if (responseStr.equalsIgnoreCase("Success")) {
                // startHandler must exist before SendPostJSONStrRequest is built, because the
                // field's current value is passed to its constructor.
                initStartHandler();
                // A new eight-character name for the result; the download URL in startHandler is
                // built from this same value.
                outputFolder = Utility.getRandomAlphaNumeric(8);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    // ids holds a single entry, the name the image was uploaded under.
                    jsonArray.put(fileName);
                    jsonObject.put("ids", jsonArray);
                    jsonObject.put("FolderName", folderName);
                    jsonObject.put("OutputFolder", outputFolder);
                    jsonObject.put("FileName", fileName);
                    // The remaining fields are fixed conversion options and document metadata, the
                    // same on every request.
                    jsonObject.put("MyPageSize", "A4");
                    jsonObject.put("Resize", "No");
                    jsonObject.put("Title", "PDF With Images");
                    jsonObject.put("Author", "Jordan Sample");
                    jsonObject.put("Subject", "Einstein Images");
                    jsonObject.put("Keywords", "quotes");
                    // Posts the JSON string to image2pdf.aspx/ConvertImage under the same base URL
                    // as the upload.
                    new SendPostJSONStrRequest(activity, startHandler, jsonObject.toString()).execute(baseUrlStr + "image2pdf.aspx/ConvertImage");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(activity, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } else {
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    private void initStartHandler() {
        // The Handler is bound to the Looper of the thread that calls initStartHandler, and its
        // callback reads msg.obj as the convert reply text.
        this.startHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                String resultStr = msg.obj.toString();
                // The dialog is closed before parsing, so it goes away on every path out of this
                // callback, success or failure.
                Utility.loadingDialogDismiss(progressDialog);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(resultStr);
                    // The reply must carry a "d" field equal to "true" in any case. A missing "d",
                    // or text that is not JSON, lands in the catch and shows the same failure
                    // toast.
                    if (jsonObject.getString("d").equalsIgnoreCase("true")) {
                        // The saved PDF takes the source image's name, as Utility.getFileName
                        // returns it, plus ".pdf", and is placed under Constants.MY_DIR.
                        String fileNameOutput = Utility.getFileName(file) + ".pdf";
                        // For example, an outputFolder of "ab12cd34" gives baseUrlStr +
                        // "DownloadFiles/img2pdf_ab12cd34.pdf".
                        String downloadUrl = baseUrlStr + "DownloadFiles/img2pdf_" + outputFolder + ".pdf";
                        String filePath = Constants.MY_DIR + fileNameOutput;
                        // The color resource is read as a string and passed to DownloadActivity as
                        // text.
                        String colorStr = getResources().getString(R.color.colorJPGToPDF);
                        Intent intent = new Intent(activity, DownloadActivity.class);
                        intent.putExtra("fromTitle", "JPG to PDF");
                        intent.putExtra("urlStr", downloadUrl);
                        intent.putExtra("filePath", filePath);
                        intent.putExtra("color", colorStr);
                        startActivity(intent);
                    } else {
                        Utility.ToastMassage(activity, "Fail  !!!");
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(activity, "Fail  !!!");
                }
                // Returning true marks the message as handled.
                return true;
            }
        });
    }

    /**
     * Creates the interstitial and starts loading it. Every listener callback is empty, so nothing
     * reacts to load errors, display or dismissal.
     */
    public void showFBInterstitial() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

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
            }
        });
        interstitialAd.loadAd();
    }

    public void displayFBInterstitial() {
        // The ad is shown only if it finished loading; otherwise the call does nothing.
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
