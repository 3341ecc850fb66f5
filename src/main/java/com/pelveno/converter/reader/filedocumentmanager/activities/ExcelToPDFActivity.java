/*
 * Uploads a spreadsheet to a remote conversion service, asks the service to turn it into a PDF,
 * and opens DownloadActivity with the URL of the result. When started with a "filepath" extra,
 * onCreate posts the file to Upload.ashx. DataResponseHandler then sends the conversion request
 * through SendPostJSONRequest, passing startHandler, whose callback reads the reply and resends
 * the request until it reports "true" or the retries run out. Without a path, the screen waits for
 * the select button, which opens FileExploreSingleActivity after the storage permission is
 * granted. One progress dialog spans the upload and every conversion attempt, and each ending path
 * dismisses it.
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
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostJSONRequest;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcelToPDFActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout titleLinearLayout;
    TextView titleTV, descTV;
    ImageView backIV;

    ImageView fromIV, toIV, selectFileIV;

    /**
     * Built once after a successful upload and sent unchanged on every conversion retry.
     */
    JSONObject jsonObjectMain = new JSONObject();

    String filePathStr, baseUrlStr = Constants.getBaseURLExcelToPDF();
    /**
     * randomNumberInput names the upload and is reused in InputFileName; randomNumberOutput names
     * the PDF the service writes and is reused in the download URL.
     */
    String randomNumberInput, randomNumberOutput, fileExtenosion;
    File file;
    Dialog progressDialog;
    /**
     * Created by initStartHandler just before the first conversion request; each request passes
     * its reply to this handler.
     */
    Handler startHandler;
    /**
     * Counts the conversion requests sent so far; the first one counts as 1.
     */
    int statusCount = 1;

    /**
     * Relative paths. They are appended to baseUrlStr where they are used, and startURL and
     * downloadURL are then overwritten with the full URL.
     */
    String uploadURL = "Upload.ashx";
    String startURL = "excel-to-pdf-conversion.aspx/ConvertFile";
    String downloadURL = "DownloadFiles/excel2pdf_";
    // What WordToPDFActivity, which reuses this screen, sets otherwise.
    int colorRes = R.color.colorExcelToPDF, fromIconRes = R.drawable.excel, descRes = R.string.desc_excel_to_pdf;
    String titleStr = "Excel to PDF", selectStr = "Select Excel Sheet", resultTitle = "Excel To PDF";
    String extension = "xls/xlsx", fromStr = "exceltopdf", noMsg = "Excel file not found !!!";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_another_to_pdf);
        AdView mAdView;
        // The ad is requested only while ads have not been removed. The view stays hidden until an
        // ad loads, so an empty banner takes no space.
        if (!PDFManagerApplication.getAdRemoved()) {
            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            mAdView.loadAd(adRequest);
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(colorRes));
        titleTV = findViewById(R.id.title);
        titleTV.setText(titleStr);
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        fromIV = findViewById(R.id.from_iv);
        fromIV.setImageResource(fromIconRes);
        toIV = findViewById(R.id.to_iv);
        toIV.setImageResource(R.drawable.pdf);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(descRes));

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(colorRes));
        plusTV.setText(selectStr);

        plusTV.setOnClickListener(this);

        // A missing extra is treated as empty, so the screen only shows the select button and
        // uploads nothing.
        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {
            if (Utility.isNetworkConnected(getApplicationContext())) {

                AsyncHttpClient client = new AsyncHttpClient();
                // Eight random characters are sent as "Random" and later used to refer to the
                // upload by name.
                randomNumberInput = Utility.getRandomAlphaNumeric(8);


                file = new File(filePathStr);

                RequestParams params = new RequestParams();
                params.put("name", file.getName());
                // The whole file goes as chunk 0 of 1, in a single request.
                params.put("chunk", "0");
                params.put("chunks", "1");
                params.put("Random", randomNumberInput);

                try {
                    // RequestParams.put throws FileNotFoundException for a missing file. No
                    // request is then sent and onStart never runs, so there is no dialog to
                    // dismiss.
                    params.put("file", file);
                    client.post(ExcelToPDFActivity.this, baseUrlStr + uploadURL, params, new DataResponseHandler());
                } catch (FileNotFoundException e) {
                    Utility.ToastMassage(ExcelToPDFActivity.this, "File not found  !!!");
                }
            } else {
                Utility.ToastMassage(ExcelToPDFActivity.this, getString(R.string.no_internet));
            }
        }
    }

    private class DataResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            // Shown as the upload starts and kept open through every conversion attempt until
            // success, failure or the retry limit.
            progressDialog = Utility.loadingDialogShow(ExcelToPDFActivity.this, getResources().getString(R.string.converting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String strRes = new String(responseBody);
            // Only a body equal to "Success", ignoring case, moves on to conversion; any other
            // body fails.
            if (strRes.equalsIgnoreCase("Success")) {
                try {
                    // InputFileName joins the random upload name with the local file's extension,
                    // for example "a1b2c3d4" and "xlsx" give "a1b2c3d4.xlsx".
                    fileExtenosion = Utility.getFileExtension(file);
                    randomNumberOutput = Utility.getRandomAlphaNumeric(8);

                    jsonObjectMain.put("InputFileName", randomNumberInput + "." + fileExtenosion);
                    // Sent without an extension; the download URL adds ".pdf" to this name.
                    jsonObjectMain.put("OutputFileName", randomNumberOutput);

                    // Asks for every worksheet with grid lines, and leaves the PDF's title,
                    // author, subject and keywords blank.
                    jsonObjectMain.put("Worksheet", "All");
                    jsonObjectMain.put("Grid", "Yes");

                    jsonObjectMain.put("Title", "");
                    jsonObjectMain.put("Author", "");
                    jsonObjectMain.put("Subject", "");
                    jsonObjectMain.put("Keywords", "");

                    // The handler must exist before the request is built, because the request
                    // takes it in its constructor.
                    initStartHandler();
                    // startURL becomes absolute here, and each retry reuses this full URL.
                    startURL = baseUrlStr + startURL;

                    SendPostJSONRequest goPostingInfo = new SendPostJSONRequest(ExcelToPDFActivity.this, startHandler, jsonObjectMain);
                    goPostingInfo.execute(startURL);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } else {
                Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }

    private void initStartHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // The reply text must be a JSON object with a string "d". Any parse error or
                    // missing key lands in the catch below and ends the conversion as failed.
                    String strRes = msg.obj.toString();
                    JSONObject objRes = new JSONObject(strRes);

                    if (objRes.getString("d").equalsIgnoreCase("true")) {
                        // The saved name is the local name from Utility.getFileName with ".pdf"
                        // appended, placed under Constants.MY_DIR.
                        String fileNameOnly = Utility.getFileName(file) + ".pdf";

                        // For example, output name "x9y8z7w6" gives baseUrlStr +
                        // "DownloadFiles/excel2pdf_x9y8z7w6.pdf".
                        downloadURL = baseUrlStr + downloadURL + randomNumberOutput + ".pdf";
                        String filePath = Constants.MY_DIR + fileNameOnly;
                        String colorStr = getResources().getString(colorRes);

                        Intent intent = new Intent(ExcelToPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", resultTitle);
                        intent.putExtra("urlStr", downloadURL);
                        intent.putExtra("filePath", filePath);
                        intent.putExtra("color", colorStr);
                        startActivity(intent);
                        // The dialog closes only after DownloadActivity is started. This activity
                        // is not finished here.
                        Utility.loadingDialogDismiss(progressDialog);
                    } else {
                        // statusCount starts at 1 and is incremented before the check. Requests
                        // are therefore resent while it is 2, 3 and 4, for four requests in all.
                        // The fourth reply that is not ready fails.
                        statusCount++;
                        if (statusCount <= 4) {
                            if (!objRes.getString("d").equalsIgnoreCase("true")) {
                                SendPostJSONRequest goPostingInfo = new SendPostJSONRequest(ExcelToPDFActivity.this, startHandler, jsonObjectMain);
                                goPostingInfo.execute(startURL);
                            }
                        } else {
                            Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ExcelToPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
                // Returning true marks the message as handled.
                return true;
            }
        };
        startHandler = new Handler(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, because exactly one permission is requested. A denial
        // ends this screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(ExcelToPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plus_tv:
                // Runtime permission checks apply only from API 23 (M). Older versions grant the
                // permission at install, so the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // The answer comes back in onRequestPermissionsResult, which opens the
                        // picker if the permission was granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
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

    /**
     * The network is checked before picking because every conversion starts with an upload. This
     * screen finishes, so a conversion runs only in a new instance that receives a "filepath"
     * extra.
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(ExcelToPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", extension);
            intent.putExtra("from", fromStr);
            intent.putExtra("noMsg", noMsg);
            startActivity(intent);
            finish();
        } else {
            Utility.ToastMassage(ExcelToPDFActivity.this, getString(R.string.no_internet));
        }
    }
}
