/*
 * Uploads a PDF to a remote server, polls the server for the job's status, and hands the finished
 * file's link to DownloadActivity. When the screen is launched with a "filepath" extra, onCreate
 * posts the file at once. UploadResponseHandler then reads the job id from the reply and sends the
 * first status request. Each status reply on getStatusHandler either asks again, opens the
 * download screen, or ends with a failure toast. Without that extra, the screen only offers the
 * plus button, which checks storage permission and network before opening the file picker and
 * closing itself. The loading dialog, base URL, job id and file path are fields that these
 * callbacks share.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Dialog;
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
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendGetRequest;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToPPTActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only when an upload is actually sent, so it stays null on a screen opened without a
     * file. The upload, status and download URLs are all built by appending to it.
     */
    private String baseUrlStr;

    /**
     * Never null after onCreate: a missing extra becomes "", and the empty string means no upload
     * is started.
     */
    private String filePathStr;
    private String downloadURL;
    /**
     * Relative path that gets the job id and a rand parameter appended. It is placed after
     * baseUrlStr, never used alone.
     */
    private String getStatusURL = "getIsConverted.php?jobId=";
    /**
     * Taken from the upload reply before polling starts; every status request repeats it.
     */
    private String jobID;

    /**
     * Created in UploadResponseHandler.onStart and dismissed on every path that ends the job:
     * converted, any other status, bad JSON, or upload failure.
     */
    private Dialog dialog;

    /**
     * Replaced with a fresh handler before each status request, so every reply goes to the handler
     * made for it.
     */
    private Handler getStatusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_another);

        // The banner is requested only while ads are not removed. It stays GONE until onAdLoaded
        // shows it, so a failed load leaves no empty space.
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

        LinearLayout linearLayout = findViewById(R.id.header_title_ll);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToPPT));

        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText("PDF to PPT");

        ImageView backImgView = findViewById(R.id.back_iv);
        backImgView.setOnClickListener(this);

        ImageView fromImgView = findViewById(R.id.from_iv);
        fromImgView.setImageResource(R.drawable.pdf);

        ImageView toImgView = findViewById(R.id.to_iv);
        toImgView.setImageResource(R.drawable.ppt);

        TextView descTv = findViewById(R.id.desc_tv);
        descTv.setText(getResources().getString(R.string.desc_pdf_to_ppt));

        TextView plusTv = findViewById(R.id.plus_tv);
        plusTv.setBackgroundColor(getResources().getColor(R.color.colorPDFToPPT));
        plusTv.setOnClickListener(this);

        // Only a launch that carries this extra starts a conversion; a plain launch waits for the
        // plus button.
        filePathStr = getIntent().getStringExtra("filepath");

        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {
            File file = new File(filePathStr);
            if (Utility.isNetworkConnected(getApplicationContext())) {
                baseUrlStr = Constants.getBaseURLPDFToPPT();
                RequestParams params = new RequestParams();
                try {
                    // Throws FileNotFoundException before any request is made if the path does not
                    // name a readable file. The catch below then reports it, and no dialog has
                    // been shown yet.
                    params.put("Filedata", file);


                    AsyncHttpClient client = new AsyncHttpClient();
                    // Both timeouts are 18 × 60 × 1000 = 1,080,000 ms, i.e. 18 minutes, so a large
                    // upload or slow server reply is not cut off early.
                    client.setResponseTimeout(18 * 60 * 1000);
                    client.setConnectTimeout(18 * 60 * 1000);
                    // The path upload.instant.php is appended to the base URL. The reply arrives
                    // on UploadResponseHandler, which owns the dialog from onStart on.
                    client.post(this, baseUrlStr + "upload.instant.php", params, new UploadResponseHandler());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(PDFToPPTActivity.this, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(PDFToPPTActivity.this, getResources().getString(R.string.no_internet));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Runtime permission checks exist only from API 23 (M). Older devices were granted
                // storage at install and go straight to the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // Request code 3 is not checked when the result comes back;
                        // onRequestPermissionsResult treats any result the same way.
                        ActivityCompat.requestPermissions(PDFToPPTActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since a single permission was requested. An empty array,
        // which happens when the request is cancelled, counts as denied and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {

        // The check runs before the picker opens because the chosen file will be uploaded.
        // Offline, the user gets a toast and stays on this screen.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "pdftoppt");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            // This instance finishes right after starting the picker, so it does not stay on the
            // back stack behind it.
            finish();
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }

    }

    /**
     * Builds the handler that receives each status reply. A "converting" reply sends the next
     * status request immediately, with no delay. The loop ends only on "converted", any other
     * status, a reply that is not valid JSON, or once the screen was left.
     */
    private void initGetStatusHandler() {
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A screen that was left stops polling and opens nothing.
                if (isDestroyed()) {
                    return true;
                }
                // msg.obj holds the reply body from SendGetRequest; toString turns it into text
                // for the JSON parser.
                String resultStr = msg.obj.toString();
                JSONObject mainJSONObj;
                try {
                    mainJSONObj = new JSONObject(resultStr);
                    String status = mainJSONObj.getString("status");
                    // The status is trimmed before comparing, so a value such as " converted\n"
                    // still matches.
                    status = status.trim();
                    if (status.equalsIgnoreCase("converted")) {
                        Utility.loadingDialogDismiss(dialog);
                        downloadURL = mainJSONObj.getString("download_url");
                        downloadURL = downloadURL.trim();
                        // Every slash is removed, not just the leading one. For example,
                        // "/out123.pptx" becomes "out123.pptx", and the URL becomes baseUrlStr +
                        // "out123.pptx".
                        downloadURL = downloadURL.replace("/", "");
                        File file = new File(filePathStr);
                        String fileName = Utility.getFileName(file);
                        String urlStr = baseUrlStr + downloadURL;
                        // The output name is MY_DIR, plus the name Utility.getFileName gives for
                        // the source file, plus ".pptx". The format is fixed here, not taken from
                        // the reply.
                        String filePath = Constants.MY_DIR + fileName + ".pptx";
                        // The color resource is read as a string so it can travel as an Intent
                        // extra to DownloadActivity.
                        String color = getResources().getString(R.color.colorPDFToPPT);

                        Intent downloadIntent = new Intent(PDFToPPTActivity.this, DownloadActivity.class);
                        downloadIntent.putExtra("fromTitle", "PDF To PPT");
                        downloadIntent.putExtra("urlStr", urlStr);
                        downloadIntent.putExtra("filePath", filePath);
                        downloadIntent.putExtra("color", color);
                        startActivity(downloadIntent);
                    } else if (status.equalsIgnoreCase("converting")) {
                        initGetStatusHandler();
                        // nextInt(9) yields 0 to 8, and 0 is swapped for 2, so rand is always 1 to
                        // 8 on repeat requests. For example, a draw of 0 sends "&rand=2", and a
                        // draw of 5 sends "&rand=5".
                        int nextInt = new Random().nextInt(9);
                        int random = nextInt == 0 ? 2 : nextInt;
                        new SendGetRequest(PDFToPPTActivity.this, getStatusHandler).execute(baseUrlStr + getStatusURL + jobID + "&rand=" + random);
                    } else {
                        // Any status other than "converted" or "converting" ends the loop: the
                        // user sees the failure toast and the dialog closes.
                        Utility.ToastMassage(PDFToPPTActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(dialog);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(PDFToPPTActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(dialog);
                }

                return true;
            }
        });

    }

    /**
     * Callbacks for the upload POST. It reads and writes the activity's dialog, jobID and
     * getStatusHandler fields, so it only works while tied to this activity.
     */
    private class UploadResponseHandler extends AsyncHttpResponseHandler {


        @Override
        public void onStart() {
            super.onStart();
            // The dialog opens when the request actually starts. A FileNotFoundException thrown
            // before that point never shows it.
            dialog = Utility.loadingDialogShow(PDFToPPTActivity.this, getResources().getString(R.string.converting_file));
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            JSONObject mainJSONObj;
            try {
                mainJSONObj = new JSONObject(new String(responseBody));
                String status = mainJSONObj.getString("status");
                // Status "1" is compared as a string; any other value, including a numeric status
                // that does not read as "1", is treated as failure.
                if (status.equalsIgnoreCase("1")) {
                    jobID = mainJSONObj.getString("jobId");
                    initGetStatusHandler();
                    // The first status request uses nextInt(9) unchanged, so rand here can be 0 to
                    // 8, unlike the 1-to-8 range in the polling loop.
                    int random = new Random().nextInt(9);
                    new SendGetRequest(PDFToPPTActivity.this, getStatusHandler).execute(baseUrlStr + getStatusURL + jobID + "&rand=" + random);
                } else {
                    Utility.ToastMassage(PDFToPPTActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(dialog);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Utility.ToastMassage(PDFToPPTActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(dialog);
            }

        }

        /**
         * Network errors, timeouts and non-2xx replies all end here with the same toast, and the
         * dialog is closed.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(PDFToPPTActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(dialog);
        }
    }

}
