/*
 * Uploads a PDF to a remote service, asks the user for a password, has the service lock the file,
 * and then hands the resulting zip's URL to DownloadZipActivity. When started with a non-empty
 * "filepath" extra, onCreate uploads the file at once. Each server reply handler starts the next
 * step: Home/Upload, then the password prompt, then Home/StartConvert, then Home/GetDownloadLink.
 * When started without a path, the plus button checks storage permission, opens the PDF picker
 * after a short ad pause, and closes this screen. All steps share the job id, the base URL, the
 * chosen file and one loading dialog, which onCreate and the handlers set.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectPDFActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Same object as this, kept so anonymous listeners and inner handlers can pass it as the
     * Context for toasts, dialogs and intents.
     */
    private Activity activity;
    /**
     * Created and loaded in onCreate, shown by displayFBInterstitial only when it has loaded, and
     * destroyed in onDestroy.
     */
    private InterstitialAd interstitialAd;
    /**
     * Loading dialog shared by the handlers; each onStart replaces the reference, so a dismiss
     * closes whichever dialog was shown last.
     */
    private Dialog progressDialog;

    /**
     * Set only when onCreate has a non-empty path and the network is up; later it supplies the
     * output file name.
     */
    private File file;

    /**
     * Server root that every request path is appended to; assigned in onCreate just before the
     * upload.
     */
    private String baseUrlStr;
    /**
     * Job id sent with every request and used as both the folder name and the zip name in the
     * download URL; it stays empty unless onCreate generated one.
     */
    private String randomGUID = "";
    private String passwordStr = "";
    private String TAG = "ProtectPDFActivity ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);

        // The ad library is initialized before the interstitial is created and loaded, so the ad
        // has the most time to be ready when openFileListActivity tries to show it.
        AudienceNetworkAds.initialize(this);
        showFBInterstitial();
        activity = this;
        // The banner starts hidden and is made visible only in onAdLoaded, so a failed load leaves
        // no blank space.
        if (!PDFManagerApplication.getAdRemoved()) {
            final AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            final AdRequest adRequest = new AdRequest.Builder().build();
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
        header_title_ll.setBackgroundColor(getResources().getColor(R.color.colorProtect));
        ImageView back_iv = findViewById(R.id.back_iv);
        back_iv.setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setText("Protect PDF");
        ImageView image_iv = findViewById(R.id.imageview);
        image_iv.setImageResource(R.drawable.protect);
        TextView desc_tv = findViewById(R.id.desc_tv);
        desc_tv.setText(getResources().getString(R.string.desc_protect_pdf));
        TextView plus_tv = findViewById(R.id.plus_tv);
        plus_tv.setBackgroundColor(getResources().getColor(R.color.colorProtect));
        plus_tv.setOnClickListener(this);
        // A missing extra becomes "", so a launch without a file and one with an empty path both
        // show only the intro screen and send no request.
        String filePath = getIntent().getStringExtra("filepath");
        if (filePath == null) {
            filePath = "";
        }

        if (!filePath.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                file = new File(filePath);
                baseUrlStr = Constants.getBaseURLProtectPDF();
                RequestParams params = new RequestParams();
                // RequestParams.put with a File throws FileNotFoundException when the file does
                // not exist; then no request is sent and only a toast appears.
                try {
                    // This GUID identifies the job in the upload, in StartConvert and in
                    // GetDownloadLink, and names the downloaded zip.
                    randomGUID = Utility.getGUID();
                    params.put("Id", randomGUID);
                    params.put("Index", "0");
                    params.put("file", file);
                    Log.e("lock", "pdf id: " + randomGUID);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // 18 × 60000 = 1,080,000 ms; both the response wait and the connect wait get
                    // this limit so a large upload is not cut off.
                    client.setResponseTimeout(18 * 60000);// 18 min
                    client.setConnectTimeout(18 * 60000);// 18 min
                    // The reply goes to UploadResponseHandler, which drives every later step.
                    client.post(this, baseUrlStr + "Home/Upload", params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(activity, "File not found  !!!");
                }
                // upload file
            } else {
                Utility.ToastMassage(activity, getResources().getString(R.string.no_internet));
            }
        }

    }

    /**
     * Back closes the screen. On Android 6.0 (M) and later, write-storage permission must be
     * granted at runtime before the picker opens. Earlier versions grant it at install, so the
     * picker opens directly.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The answer arrives in onRequestPermissionsResult, which reads only
                        // grantResults and not this request code.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        openFileListActivity();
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
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            // permission denied
            Utility.ToastMassage(activity, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {

        // Without network nothing opens; only a toast is shown.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            // Not cancelable, so the user cannot skip the three-second pause meant for the
            // interstitial to finish loading.
            pd.setCancelable(false);
            pd.show();

            // A Handler created on the main thread runs the Runnable there, so dismissing the
            // dialog and starting activities happen on the UI thread; 3 * 1000 = 3000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    pd.dismiss();
                    Intent intent = new Intent(activity, FileExploreSingleActivity.class);
                    intent.putExtra("extension", "pdf");
                    // The "protect" marker tells the picker which operation it was opened for.
                    intent.putExtra("from", "protect");
                    intent.putExtra("noMsg", "PDF file not found !!!");
                    startActivity(intent);

                    // The ad is shown only if it loaded during the pause or earlier; finish() then
                    // removes this screen so it does not stay under the picker.
                    displayFBInterstitial();
                    finish();
                }
            }, 3 * 1000);
        } else {
            Utility.ToastMassage(activity, getString(R.string.no_internet));
        }
    }

    /**
     * Handles the Home/Upload reply. The body must equal "true", ignoring case; any other text
     * counts as failure. On success the upload dialog is closed before the password prompt opens.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // Shown in onStart so the dialog covers the whole upload, up to the 18-minute limit.
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.protecting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            String resStr = new String(response);
            if (resStr.equalsIgnoreCase("true")) {
                Utility.loadingDialogDismiss(progressDialog);
                inputPassword();
                // Entry password
            } else {
                Utility.ToastMassage(activity, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Builds a fresh dialog on every call and clears passwordStr first. OK with text sends
     * Lock_Password and Id to Home/StartConvert. OK with an empty field shows a toast and calls
     * this method again.
     */
    private void inputPassword() {
        passwordStr = "";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Input password");

        final EditText input = new EditText(activity);
        // The password variation and the transformation method together mask each character as it
        // is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        alertDialog.setView(input);

        alertDialog.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes on OK, but the soft keyboard may stay on screen, so it is
                // hidden explicitly.
                InputMethodManager imm = (InputMethodManager) ProtectPDFActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                passwordStr = input.getText().toString();
                // equalsIgnoreCase("") is only an emptiness test; a password made only of spaces
                // passes.
                if (!passwordStr.equalsIgnoreCase("")) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("Lock_Password", passwordStr);
                    params.put("Id", randomGUID);
                    // This client has default timeouts, not the 18-minute ones set for the upload.
                    client.get(baseUrlStr + "Home/StartConvert", params, new StartConvertHandler());
                } else {
                    Utility.ToastMassage(activity, "Please Input Password  !!!");
                    inputPassword();
                }
            }
        });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });

        // The Cancel button dismisses the dialog without firing this listener. Back press or an
        // outside touch cancels it, and then the prompt reopens, so only Cancel leaves without a
        // password.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                inputPassword();
            }
        });

        alertDialog.show();
        // Focus is given after show() so typing can start at once.
        input.requestFocus();
    }

    /**
     * Expects JSON with a "msg" key. A value of "Started", in any case, triggers GetDownloadLink
     * and keeps the loading dialog open across both calls. Any other value, a missing key or bad
     * JSON (getString and the constructor throw JSONException) closes the dialog with a toast.
     */
    private class StartConvertHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // The upload dialog was already dismissed before the prompt, so this new dialog now
            // sits in progressDialog.
            progressDialog = Utility.loadingDialogShow(activity, getResources().getString(R.string.protecting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try {
                String resStr = new String(response);
                JSONObject jsonObject = new JSONObject(resStr);
                String msg = jsonObject.getString("msg");
                if (msg.equalsIgnoreCase("Started")) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("Id", randomGUID);
                    // params.toString() yields "Id=" followed by the GUID, so the id is carried in
                    // the query string after "?" rather than as a separate params argument.
                    client.get(baseUrlStr + "Home/GetDownloadLink?" + params.toString(), new GetDownloadLinkHandler());
                } else {
                    Utility.loadingDialogDismiss(progressDialog);
                    Utility.ToastMassage(activity, "Fail !!!");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.loadingDialogDismiss(progressDialog);
                Utility.ToastMassage(activity, "Fail !!!");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Shows no dialog of its own; it dismisses the one opened by StartConvertHandler before it
     * reads the reply. A msg of "True", in any case, means the zip can be fetched.
     */
    private class GetDownloadLinkHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            Utility.loadingDialogDismiss(progressDialog);
            try {
                String resStr = new String(response);
                JSONObject jsonObject = new JSONObject(resStr);
                String msg = jsonObject.getString("msg");

                if (msg.equalsIgnoreCase("True")) {

                    // For a GUID g the URL is baseUrlStr + "UploadedFiles/g/g.zip". For an input
                    // named report.pdf the output is Constants.MY_DIR + "Protect_report.pdf".
                    String urlStr = baseUrlStr + "UploadedFiles/" + randomGUID + "/" + randomGUID + ".zip";
                    String path = Constants.MY_DIR + "Protect_" + file.getName();
                    // The zip is saved first under the app's external "temp" directory. The color
                    // resource is read as a string so the download screen can use this screen's
                    // header color.
                    String zipPath = getExternalFilesDir("temp").toString();
                    String color = getResources().getString(R.color.colorProtect);

                    Intent intent = new Intent(activity, DownloadZipActivity.class);
                    intent.putExtra("fromTitle", "Protect PDF");
                    intent.putExtra("urlStr", urlStr);
                    intent.putExtra("filePath", path);
                    intent.putExtra("zipPath", zipPath);
                    intent.putExtra("color", color);
                    // This activity is not finished here, so it stays beneath the download screen.
                    startActivity(intent);
                } else {
                    Utility.ToastMassage(activity, "Fail !!!");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.ToastMassage(activity, "Fail !!!");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Utility.ToastMassage(activity, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    /**
     * Despite its name, this only creates the ad and starts loading it. All callbacks are empty,
     * so readiness is learned only through isAdLoaded in displayFBInterstitial.
     */
    public void showFBInterstitial() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));

        InterstitialAdListener interstitialAdListent = new InterstitialAdListener() {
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
        };

        interstitialAd.setAdListener(interstitialAdListent);

        interstitialAd.loadAd();
    }

    /**
     * Does nothing if loading has not finished, so a slow or failed ad is skipped rather than
     * waited for.
     */
    public void displayFBInterstitial() {
        // Show the ad when it's done loading.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        // onCreate always creates interstitialAd, so it is set here whether or not it was ever
        // shown.
        super.onDestroy();
        // The interstitial made in onCreate goes with this screen.
        interstitialAd.destroy();
    }
}
