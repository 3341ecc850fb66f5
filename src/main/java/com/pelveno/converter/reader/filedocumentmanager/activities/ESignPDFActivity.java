/*
 * Runs the eSign flow against a remote service for the PDF path passed in the "filepath" extra. It
 * creates a task, uploads the PDF, starts a get-pdf-info step, lets the user pick an image,
 * uploads that image, starts a sign-pdf step, and finally hands the returned link to
 * DownloadActivity. Each step's Handler is built just before the request that posts to it, and a
 * reply must carry status "1" and message "ok" before the next step runs. The task id and the
 * uploaded file names are kept in fields so later steps can reuse them. Without the extra, the
 * screen only offers a button that opens the PDF file picker.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendGetRequest;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostJSONRequest;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostJSONStrRequest;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ESignPDFActivity extends AppCompatActivity implements View.OnClickListener {

    TextView titleTV, descTV;
    ImageView backIV, imageView, selectFileIV;
    LinearLayout titleLinearLayout;
    /**
     * Each handler receives one request's reply on the thread that created it. They are assigned
     * by the init methods, so each init method must run before its request is built, or the field
     * passed to the request is still null.
     */
    Handler initTaskHandler,sendPostFileHandler,sendPostImageHandler,getPutHandler,getStatusHandler;

    /**
     * Relative paths appended to baseUrlStr: the create path gets System.currentTimeMillis() and
     * the upload paths get taskIDStr. The file and image variants hold the same text and differ
     * only in which step uses them.
     */
    String initTaskURL="create?timestamp=",uploadFileURL="upload?task=",uploadImageURL="upload?task=";
    String startFileURL="start",startImageURL="start",downloadURL;
    /**
     * State shared across the steps: taskIDStr comes from the create reply, responseFileNameStr
     * from the PDF upload and responseImageNameStr from the image upload. Both start payloads need
     * the task id and the PDF name, so these must be filled in that order.
     */
    String baseUrlStr,taskIDStr,responseFileNameStr,responseImageNameStr,imageFilePathStr,responseStr,pdfFilePathStr;
    /**
     * One dialog spans the create, PDF upload and info steps and is dismissed when the info reply
     * arrives. A new one is made in onActivityResult for the image upload and sign steps.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);

        // The banner loads only when ads have not been removed, and it stays hidden until
        // onAdLoaded fires, so a failed load leaves no visible slot.
        if(!PDFManagerApplication.getAdRemoved()) {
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorESign));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("eSign PDF");

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.esign);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_esing_pdf));

        TextView plusBtn = findViewById(R.id.plus_tv);
        plusBtn.setBackgroundColor(getResources().getColor(R.color.colorESign));
        plusBtn.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra becomes an empty string, so the checks here and in initTaskHandler can
        // call equalsIgnoreCase without a null check. Empty means the screen was opened without a
        // file, and no request is sent.
        pdfFilePathStr = intent.getStringExtra("filepath");
        if(pdfFilePathStr==null)
            pdfFilePathStr = "";

        if(!pdfFilePathStr.equalsIgnoreCase("")){
            // The create request is given initTaskHandler as its reply target, so the handler must
            // exist before the GET is built.
            initTastHandler();
            if (!Utility.isNetworkConnected(getApplicationContext())) {
                Utility.ToastMassage(ESignPDFActivity.this, getResources().getString(R.string.no_internet));
            } else {
                baseUrlStr = Constants.getBaseURLESignPDF();
                progressDialog = new ProgressDialog(ESignPDFActivity.this);
                progressDialog.setMessage("ESinging file");
                progressDialog.setCancelable(false);
                progressDialog.show();
                SendGetRequest sendGetRequest = new SendGetRequest(ESignPDFActivity.this,initTaskHandler);
                // The URL is baseUrlStr followed by "create?timestamp=" and the current
                // millisecond count, so each create request carries a different query value.
                sendGetRequest.execute(baseUrlStr+initTaskURL+System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // 3 is the only permission request code this class issues. The answer arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 3);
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

        // storage permissions
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(ESignPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    /**
     * Needs a network connection first. It tells the picker to list pdf files and that the caller
     * is "esign", then finishes this screen so that the picker takes its place.
     */
    private void openFileListActivity(){
        if (!Utility.isNetworkConnected(getApplicationContext())) {
            Utility.ToastMassage(ESignPDFActivity.this, getString(R.string.no_internet));
        } else {
            Intent intent = new Intent(ESignPDFActivity.this, FileExploreSingleActivity.class);
            intent.putExtra("extension", "pdf");
            intent.putExtra("from", "esign");
            intent.putExtra("noMsg", "PDF file not found !!!");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Handles the create reply: on success it stores task_id and uploads the PDF under the name
     * "file" to the upload path for that task. Any other status, a body that is not JSON, or a
     * missing key shows a toast and dismisses the dialog.
     */
    private void initTastHandler(){
        initTaskHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    // The reply body is taken from the string form of message.obj.
                    JSONObject jsonObject = new JSONObject(message.obj.toString());
                    if(jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")){
                        taskIDStr = jsonObject.getString("task_id");
                        if(!pdfFilePathStr.equalsIgnoreCase("")) {
                            initPostFileHandler();
                            Map<String, String> param = new HashMap<>();
                            SendPostRequest sendPostRequest = new SendPostRequest(ESignPDFActivity.this, sendPostFileHandler, param,"file");
                            sendPostRequest.execute(baseUrlStr + uploadFileURL + taskIDStr, pdfFilePathStr);
                        }
                    }else{
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Handles the PDF upload reply and sends the get-pdf-info start request, whose body is built
     * as
     * {"task":{"id":taskId,"name":"get-pdf-info"},"files":[{"file_name":name,"password":""}],"args":{"pages":[]}}.
     */
    private void initPostFileHandler(){
        sendPostFileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                responseStr = message.obj.toString();
                try{
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if(jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")){
                        // The server-side name of the uploaded PDF; the sign-pdf payload later
                        // refers to the PDF by this value rather than by its local path.
                        responseFileNameStr = jsonObject.getString("file_name");
                        JSONObject jsonObject1 = new JSONObject();
                        JSONObject task = new JSONObject();
                        task.put("id",taskIDStr);
                        task.put("name","get-pdf-info");
                        jsonObject1.put("task",task);
                        JSONArray files = new JSONArray();
                        JSONObject fileName = new JSONObject();
                        fileName.put("file_name",responseFileNameStr);
                        fileName.put("password","");
                        files.put(fileName);
                        jsonObject1.put("files",files);
                        JSONArray page = new JSONArray();
                        JSONObject args = new JSONObject();
                        args.put("pages",page);
                        jsonObject1.put("args",args);
                        // The handler is created right before the request that posts to it, as in
                        // the other steps.
                        initPostImageHandler();
                        SendPostJSONRequest sendPostJSONRequest = new SendPostJSONRequest(ESignPDFActivity.this, sendPostImageHandler,jsonObject1);
                        sendPostJSONRequest.execute(baseUrlStr + startFileURL);
                    }else{
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }catch (JSONException e){
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                return true;
            }
        });
    }

    private void initPostImageHandler(){
        // Handles the info reply. The dialog is dismissed first on every path, because success
        // hands control to the image chooser, which waits for the user.
        sendPostImageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                responseStr = message.obj.toString();
                try{
                    JSONObject jsonObject = new JSONObject(message.obj.toString());
                    if(jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")){
                        imageSelect();
                    }else{
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                }
                return true;
            }
        });
    }

    /**
     * Asks for one image of any image type through a system chooser; request code 100 comes back
     * in onActivityResult.
     */
    private void imageSelect() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            // Turns the picked content Uri into a file path through the MediaStore DATA column,
            // because the upload takes a path string. A failure in this lookup or in the upload
            // setup, such as a provider without that column, a null cursor or a null path, lands
            // in the catch and asks for another image.
            String[] filePath = {MediaStore.Images.Media.DATA};
            try {
                Cursor cursor = getContentResolver().query(selectedImageUri, filePath, null, null, null);
                try {
                    cursor.moveToFirst();
                    imageFilePathStr = cursor.getString(cursor.getColumnIndex(filePath[0]));
                } finally {
                    cursor.close();
                }
                // An empty path sends nothing and shows no message, so the user stays on this
                // screen.
                if(!imageFilePathStr.equalsIgnoreCase("")){

                    progressDialog = new ProgressDialog(ESignPDFActivity.this);
                    progressDialog.setMessage("ESinging file");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    initPutHandler();
                    Map<String, String> param = new HashMap<>();
                    // The image upload sends type "1" as an extra parameter; the PDF upload sent
                    // no parameters.
                    param.put("type","1");
                    SendPostRequest sendPutRequest = new SendPostRequest(ESignPDFActivity.this, getPutHandler, param,"file");
                    sendPutRequest.execute(baseUrlStr + uploadImageURL+taskIDStr, imageFilePathStr);
                }
            }
            catch (Exception e) {
                Utility.ToastMassage(ESignPDFActivity.this, "Please select another image !!!");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Utility.ToastMassage(ESignPDFActivity.this, "Cancelled");
        }
    }

    /**
     * Handles the image upload reply and starts the sign-pdf step with a JSON body built by hand.
     */
    private void initPutHandler(){
        getPutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                responseStr = message.obj.toString();
                try{
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if(jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")){
                        responseImageNameStr = jsonObject.getString("file_name");
                        // The payload names the task, the uploaded PDF (responseFileNameStr) and,
                        // in a single pages entry, the uploaded image (responseImageNameStr) with
                        // fixed values: position "10,10", range 5 and size "100x100".
                        String data="{\"task\": {\"id\": \""+taskIDStr+"\",\"name\": \"sign-pdf\"},\"files\": [{\"file_name\": \""+responseFileNameStr+"\",\"password\": \"\"}],\"args\": {\"pages\": [{\"file\": \""+responseImageNameStr+"\",\"position\": \"10,10\",\"range\": 5,\"size\": \"100x100\"}]}}";
                        initStartHandler();
                        SendPostJSONStrRequest postJSONStrRequest = new SendPostJSONStrRequest(ESignPDFActivity.this,getStatusHandler, ""+data);
                        postJSONStrRequest.execute(baseUrlStr + startImageURL);
                    }else{
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }catch (JSONException e){
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                return true;
            }
        });
    }

    private void initStartHandler(){
        // Handles the sign-pdf reply. The dialog closes first, then "result" is read with
        // getString and parsed again. This works whether the server sends it as a string or as a
        // nested object, because getString returns an object's text as well.
        getStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                String responseStr = message.obj.toString();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try{
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if(jsonObject.getString("status").equalsIgnoreCase("1") && jsonObject.getString("message").equalsIgnoreCase("ok")){
                        JSONObject jsonObject1 = new JSONObject(jsonObject.getString("result"));
                        downloadURL = jsonObject1.getString("link").trim();
                        // Only the last path segment of the server's filename is kept, so
                        // "out/signed.pdf" becomes "signed.pdf". An empty name, "." or ".." is
                        // refused, so the name appended to Constants.MY_DIR has no directory part
                        // and is not a directory reference.
                        String fileNameStr = new File(jsonObject1.getString("filename")).getName();
                        if (fileNameStr.isEmpty() || fileNameStr.equals(".") || fileNameStr.equals("..")) {
                            Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                            return true;
                        }

                        String filePathStr = Constants.MY_DIR + fileNameStr;
                        // The color resource is passed to DownloadActivity in its string form.
                        String color = getResources().getString(R.color.colorESign);

                        Intent intent = new Intent(ESignPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle","eSign PDF");
                        intent.putExtra("urlStr",downloadURL);
                        intent.putExtra("filePath",filePathStr);
                        intent.putExtra("color",color);
                        startActivity(intent);
                        // This screen is finished, so pressing back on the download screen does
                        // not return to a completed task.
                        finish();
                    }else {
                        Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                    }
                }catch (JSONException e ){
                    e.printStackTrace();
                    Utility.ToastMassage(ESignPDFActivity.this, "Fail  !!!");
                }
                return true;
            }
        });
    }
}
