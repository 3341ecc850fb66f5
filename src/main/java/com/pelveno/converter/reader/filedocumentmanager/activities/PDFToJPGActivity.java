/*
 * Converts a chosen PDF to JPG images through a remote service, using one upload and no polling.
 * When the screen is started with a "filepath" extra, with a file of at most 20 MB and a network
 * connection, onCreate posts the file as a single chunk. The handler built by initPostHandler
 * reads the reply's file name, extension, server code and page count. It passes them to
 * DownloadJPGsActivity along with a download URL and an output folder. Without the extra, the
 * select button checks storage permission, opens the PDF picker at once and closes this screen;
 * only a banner ad is used.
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
import android.support.annotation.NonNull;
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
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFToJPGActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout titleLinearLayout;

    TextView titleTV, descTV;

    ImageView backIV, fromIV, toIV, selectFileIV;

    /**
     * Shown while the file uploads and dismissed by every branch of the upload handler.
     */
    Dialog progressDialog;

    String filePathStr;

    /**
     * Relative path appended to baseUrlStr, which is set only when an upload starts.
     */
    String uploadURL = "convert-batch-win.php";

    /**
     * Appended after the server code has been substituted into the base URL.
     */
    String downloadURL = "p3r68-cdx67/";

    String baseUrlStr;

    Handler sendPostHandler;

    /**
     * Filled from a successful upload reply and forwarded unchanged as intent extras.
     */
    String responseStr, responseFileName, responseServerCode, responsePageNum, responseExt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_to_another);

        // The banner stays GONE until it loads; the whole block is skipped when ads are removed.
        if (! PDFManagerApplication.getAdRemoved()) {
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorPDFToJPG));

        titleTV = findViewById(R.id.title_tv);
        titleTV.setText("PDF to JPG");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(R.drawable.pdf);

        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.jpg);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_pdf_to_jpg));

        TextView selectFileTV = findViewById(R.id.plus_tv);
        selectFileTV.setBackgroundColor(getResources().getColor(R.color.colorPDFToJPG));
        selectFileTV.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepath");

        // A null extra becomes "", so nothing is uploaded unless a path was passed in.
        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {

            initPostHandler();

            // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, inclusive. File.length() returns 0
            // for a missing path, so such a path passes this check.
            if (new File(filePathStr).length() <= (20 * 1024 * 1024)) {

                if (Utility.isNetworkConnected(getApplicationContext())) {

                    baseUrlStr = Constants.getBaseURLPDFToJPG();

                    Map<String, String> param = new HashMap<>();
                    param.put("name", new File(filePathStr).getName());
                    // chunk 0 of chunks 1 sends the whole file as one piece; name carries the
                    // original file name and targetformat asks for jpg.
                    param.put("chunk", "0");
                    param.put("chunks", "1");
                    param.put("targetformat", "jpg");

                    progressDialog = Utility.loadingDialogShow(PDFToJPGActivity.this, getResources().getString(R.string.converting_file));

                    // The file goes in the part named "file", and the reply comes back through
                    // sendPostHandler.
                    new SendPostRequest(PDFToJPGActivity.this, sendPostHandler, param, "file").execute(baseUrlStr + uploadURL, filePathStr);

                } else {
                    Utility.ToastMassage(PDFToJPGActivity.this, getString(R.string.no_internet));
                }

            } else {

                Utility.ToastMassage(PDFToJPGActivity.this, "File size should be less then 20MB");
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:

                // Below API 23 the permission is granted at install. From API 23 on it is
                // requested with code 3 and answered in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        ActivityCompat.requestPermissions(PDFToJPGActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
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

        // requestCode is not checked; a denial or an empty result, as from a cancelled request,
        // shows a toast and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(PDFToJPGActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {

        if (Utility.isNetworkConnected(getApplicationContext())) {

            // There is no ad delay here: the picker opens and this screen finishes right away.
            Intent intent = new Intent(PDFToJPGActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "pdftojpg");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();

        } else {
            Utility.ToastMassage(PDFToJPGActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Handles the single upload reply. A state of "SUCCESS", in any letter case, leads straight to
     * the download screen; any other state or unparsable JSON shows a failure toast. Every branch
     * dismisses the dialog.
     */
    private void initPostHandler() {

        sendPostHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                responseStr = msg.obj.toString();

                try {

                    JSONObject jsonObject = new JSONObject(responseStr);

                    if (jsonObject.getString("state").equalsIgnoreCase("SUCCESS")) {

                        // filename, ext and num are passed through to DownloadJPGsActivity. The
                        // server code is spliced into the URL: a code of "5" turns every "2" in
                        // baseUrlStr into "5", since String.replace changes all occurrences.
                        responseFileName = jsonObject.getString("filename");
                        responseExt = jsonObject.getString("ext");
                        responseServerCode = jsonObject.getString("server");
                        responsePageNum = jsonObject.getString("num");

                        // the server code from the response replaces "2" in the base URL
                        String downloadURLStr = baseUrlStr.replace("2", responseServerCode) + downloadURL;

                        String filename = Utility.getFileName(new File(filePathStr));
                        // Images go to a folder under MY_DIR, named after the source file with
                        // "_JPGs/" appended.
                        String filepath = Constants.MY_DIR + filename + "_JPGs/";
                        String color = getResources().getString(R.color.colorPDFToJPG);

                        Intent intent = new Intent(PDFToJPGActivity.this, DownloadJPGsActivity.class);
                        intent.putExtra("fromTitle", "PDF To JPG");
                        intent.putExtra("urlStr", downloadURLStr);
                        intent.putExtra("filePath", filepath);
                        intent.putExtra("color", color);
                        intent.putExtra("filename", responseFileName);
                        intent.putExtra("ext", responseExt);
                        intent.putExtra("num", responsePageNum);

                        startActivity(intent);

                        // On success the dialog is dismissed only after the download screen has
                        // been started.
                        Utility.loadingDialogDismiss(progressDialog);

                    } else {
                        Utility.ToastMassage(PDFToJPGActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Utility.ToastMassage(PDFToJPGActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }

                return true;
            }
        });
    }

}
