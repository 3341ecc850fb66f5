/*
 * Splits a PDF on a remote server through a chain of asynchronous steps that share this activity's
 * fields. When started with a "filepath" extra and a network connection, onCreate uploads the file
 * under a random 8-character input id. A "Success" body from the upload makes the upload handler
 * post that id to read the page count. The pages handler then opens a from/to picker, and its OK
 * button posts the split request. The split handler opens DownloadActivity on success or resends
 * the same request. Without a path, the plus button checks storage permission and opens a PDF
 * picker in place of this screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class SplitPDFActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;
    ImageView imageView;
    ImageView selectFileIV;
    LinearLayout titleLinearLayout;
    TextView titleTV, descTV;

    /**
     * The picked file, set in onCreate only when a path was passed; the handlers read its name and
     * extension later.
     */
    File file;
    String filePathStr;
    Dialog progressDialog;

    /**
     * Page count returned by the server in field "d"; it sizes the spinner arrays and marks the
     * upper end of the whole-file range.
     */
    int totalPages;
    Dialog dialog;
    String fileExtension;
    /**
     * 1-based inclusive range picked in the dialog, sent in the split request and used in the
     * output file name.
     */
    int selectFromInt, selectToInt;
    String baseUrlStr;
    /**
     * The input id names the uploaded file on the server (id plus "." plus extension); the output
     * id names the split result and the download URL.
     */
    String randomNumberInput, randomNumberOutput;

    /**
     * Relative paths, prefixed with baseUrlStr just before use.
     */
    String uploadURL = "Upload.ashx";
    String getPagesURL = "pdfsplitter.aspx/ReadPdf";
    String startURL = "pdfsplitter.aspx/SplitPdf";
    String downloadURL = "DownloadFiles/splitpdf_";

    Handler getPagesHandler;
    Handler splitHandler;

    /**
     * Split attempts made so far, starting at 1 for the first request; failures raise it to 2, 3
     * and 4, each resending, and at 5 the split gives up, so at most four attempts.
     */
    int statusCount = 1;
    /**
     * Split request body, kept as a field so that a retry resends exactly the same values.
     */
    JSONObject jsonObjectMain = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_operation_pdf);

        // The banner stays hidden until an ad actually loads, so no empty space shows when loading
        // fails.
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorSplit));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("Splite PDF");

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.split);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_split_pdf));

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(R.color.colorSplit));
        plusTV.setOnClickListener(this);

        filePathStr =  getIntent().getStringExtra("filepath");
        // A missing extra becomes the empty string so that the check below needs no null test.
        if (filePathStr == null) filePathStr = "";

        // With no path the screen only waits for the plus button.
        if (!filePathStr.equalsIgnoreCase("")) {

            if (Utility.isNetworkConnected(getApplicationContext())) {

                // UPLOAD FILE
                baseUrlStr = Constants.getBaseURLSplitPDF();

                randomNumberInput = Utility.getRandomAlphaNumeric(8);

                file = new File(filePathStr);

                RequestParams params = new RequestParams();
                params.put("name", file.getName());
                // The whole file goes as a single chunk, chunk 0 of 1, tagged with the random
                // input id.
                params.put("chunk", "0");
                params.put("chunks", "1");
                params.put("Random", randomNumberInput);

                try {
                    // Throws FileNotFoundException for an unreadable path; the catch then toasts
                    // and no request is sent.
                    params.put("file", file);

                    AsyncHttpClient client = new AsyncHttpClient();
                    // 18 * 60000 ms gives 18 minutes for both the connect and the response
                    // timeout, to allow for large uploads.
                    client.setResponseTimeout(18 * 60000);
                    client.setConnectTimeout(18 * 60000);
                    client.post(this, baseUrlStr + uploadURL, params, new UploadResponseHandler());

                } catch (FileNotFoundException e) {
                    Utility.ToastMassage(this, "File not found  !!!");
                }

            } else Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /**
     * The handler is bound to the looper of the thread that calls this method. It parses msg.obj
     * as JSON and reads "d" as the page count. A count of 1 or more closes the progress dialog and
     * shows the range picker. Zero, a negative count or a parse error toasts a failure instead.
     */
    private void initPagesHandler() {
        getPagesHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // getInt throws JSONException when "d" is missing or not numeric, which falls
                    // into the catch below.
                    totalPages = jsonObject.getInt("d");

                    if (totalPages >= 1) {
                        Utility.loadingDialogDismiss(progressDialog);
                        showDialog();

                    } else {
                        Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                        Utility.loadingDialogDismiss(progressDialog);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }

                return true;
            }
        });
    }

    /**
     * Handles each split response. "d" equal to "true", ignoring case, opens the download screen.
     * Any other value resends jsonObjectMain until statusCount passes 4.
     */
    private void initSplitHandler() {
        splitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // The picker is closed before parsing, so it is gone on success, on retry and
                    // on failure.
                    dialog.dismiss();

                    JSONObject jsonObject = new JSONObject(msg.obj.toString());

                    if (jsonObject.getString("d").equalsIgnoreCase("true")) {
                        String rangeStr;

                        // Example: a range of 3 to 3 gives "3", and 2 to 5 gives "2_to_5". For a
                        // base name X the saved file becomes X_Split_2_to_5.pdf.
                        if (selectFromInt == selectToInt) {
                            rangeStr = String.valueOf(selectFromInt);

                        } else {
                            rangeStr = String.valueOf(selectFromInt) + "_to_" + String.valueOf(selectToInt);
                        }

                        String fileName = Utility.getFileName(file) + "_Split_" + rangeStr + ".pdf";

                        // Full download URL: base, then "DownloadFiles/splitpdf_", then the output
                        // id, then ".pdf".
                        downloadURL = baseUrlStr + downloadURL + randomNumberOutput + ".pdf";
                        String filePath = Constants.MY_DIR + fileName;

                        // The colour resource is read as a string and passed to DownloadActivity.
                        String moduleColor = getResources().getString(R.color.colorSplit);
                        Intent intent = new Intent(SplitPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "Split PDF");
                        intent.putExtra("urlStr", downloadURL);
                        intent.putExtra("filePath", filePath);
                        intent.putExtra("color", moduleColor);
                        startActivity(intent);

                        Utility.loadingDialogDismiss(progressDialog);

                    } else {
                        // retry the split request a few times before giving up
                        statusCount++;
                        if (statusCount <= 4 && !jsonObject.getString("d").equalsIgnoreCase("true")) {
                            new SendPostJSONRequest(SplitPDFActivity.this, splitHandler, jsonObjectMain)
                                    .execute(startURL);

                        } else {
                            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }

                return true;
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            // permission denied
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:

                // Runtime permission checks exist only from API 23 (M); older versions grant
                // storage at install time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Opens the picker limited to "pdf" and tagged "split", then finishes, so this screen does not
     * stay on the back stack behind the picker. With no network it only shows a toast and stays.
     */
    private void openFileListActivity() {
        if (Utility.isNetworkConnected(getApplicationContext())) {
            Intent intent = new Intent(SplitPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "split");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();

        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /**
     * Fills both spinners with "1" to totalPages; for 3 pages each spinner lists "1", "2", "3". It
     * relies on totalPages being at least 1, which the pages handler checks before calling.
     */
    private void showDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.split_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Spinner fromSpinner = dialog.findViewById(R.id.from_spinner);
        final Spinner toSpinner = dialog.findViewById(R.id.to_spinner);

        String[] fromArr = new String[totalPages];
        String[] toArr = new String[totalPages];

        for (int i = 1; i <= totalPages; i++) {
            fromArr[i - 1] = String.valueOf(i);
            toArr[i - 1] = String.valueOf(i);
        }

        ArrayAdapter fromAdapter = new ArrayAdapter(this, R.layout.spinner_item, fromArr);
        fromSpinner.setAdapter(fromAdapter);

        ArrayAdapter toAdapter = new ArrayAdapter(this, R.layout.spinner_item, toArr);
        toSpinner.setAdapter(toAdapter);

        TextView okTextView = dialog.findViewById(R.id.ok_ft);
        ImageView closeImageView = dialog.findViewById(R.id.close_iv);

        okTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The spinner strings are parsed back into page numbers.
                selectFromInt = Integer.valueOf(fromSpinner.getSelectedItem().toString());
                selectToInt = Integer.valueOf(toSpinner.getSelectedItem().toString());

                // Rejects from > to. It also rejects 1 to totalPages, since that would return the
                // whole file: with 10 pages, 1 to 10 is refused and 1 to 9 is sent.
                if (selectFromInt <= selectToInt) {
                    if (selectFromInt == 1 && selectToInt == totalPages) {
                        Utility.ToastMassage(SplitPDFActivity.this, "From and To same as exist file !!!");

                    } else {
                        progressDialog = Utility.loadingDialogShow(SplitPDFActivity.this,
                                getResources().getString(R.string.splitting_file));

                        fileExtension = Utility.getFileExtension(file);
                        // Each OK press gets a fresh output id, so each split result has its own
                        // name.
                        randomNumberOutput = Utility.getRandomAlphaNumeric(8);

                        try {
                            jsonObjectMain.put("InputFileName", randomNumberInput + "." + fileExtension);
                            jsonObjectMain.put("OutputFileName", randomNumberOutput);
                            jsonObjectMain.put("FromPage", String.valueOf(selectFromInt));
                            jsonObjectMain.put("ToPage", String.valueOf(selectToInt));
                            // TotalPages goes as a JSON number while the page bounds go as
                            // strings.
                            jsonObjectMain.put("TotalPages", totalPages);

                            // The handler must exist before the request is sent so that the
                            // response has a target.
                            initSplitHandler();

                            startURL = baseUrlStr + startURL;

                            new SendPostJSONRequest(SplitPDFActivity.this, splitHandler, jsonObjectMain)
                                    .execute(startURL);

                        } catch (JSONException e) {
                            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                            Utility.loadingDialogDismiss(progressDialog);
                        }
                    }

                } else {
                    Utility.ToastMassage(SplitPDFActivity.this, "From should be less then or equat to To !!!");
                }
            }
        });
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Callbacks for the multipart upload started in onCreate.
     */
    class UploadResponseHandler extends AsyncHttpResponseHandler {

        public UploadResponseHandler() {
        }

        @Override
        public void onStart() {
            super.onStart();

            // This progress dialog stays up through the page-count request and is closed by the
            // pages handler or by a failure.
            progressDialog = Utility.loadingDialogShow(SplitPDFActivity.this, getResources().getString(R.string.splitting_file));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // The body is decoded with the platform default charset before comparison.
            String responseStr = new String(responseBody);
            JSONObject jsonObject = new JSONObject();

            // Only a body equal to "Success", ignoring case, moves on to the page count request;
            // any other body fails.
            if (responseStr.equalsIgnoreCase("Success")) {
                try {
                    fileExtension = Utility.getFileExtension(file);
                    randomNumberOutput = Utility.getRandomAlphaNumeric(8);

                    // Only the input file name is needed to read the page count.
                    jsonObject.put("InputFileName", randomNumberInput + "." + fileExtension);

                    initPagesHandler();

                    // The base URL is prepended to the relative path before posting.
                    getPagesURL = baseUrlStr + getPagesURL;

                    new SendPostJSONRequest(SplitPDFActivity.this, getPagesHandler, jsonObject)
                            .execute(getPagesURL);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                    Utility.loadingDialogDismiss(progressDialog);
                }
            } else {
                Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
                Utility.loadingDialogDismiss(progressDialog);
            }
        }

        /**
         * Any HTTP error status or network failure ends the flow with a toast.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Utility.ToastMassage(SplitPDFActivity.this, "Fail  !!!");
            Utility.loadingDialogDismiss(progressDialog);
        }
    }
}
