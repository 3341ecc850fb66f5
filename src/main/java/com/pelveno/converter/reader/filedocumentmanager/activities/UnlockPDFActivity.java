package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * Unlock PDF: picks a PDF, asks its password, posts both to the unlock service ("file" and field "password")
 * and hands the returned link to DownloadActivity as Unlock_<name>.
 */
public class UnlockPDFActivity extends AppCompatActivity implements View.OnClickListener {

    private Dialog progressDialog;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);
        findViewById(R.id.header_title_ll).setBackgroundColor(getResources().getColor(R.color.colorUnlock));
        findViewById(R.id.back_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("Unlock PDF");
        ((ImageView) findViewById(R.id.imageview)).setImageResource(R.drawable.unlock);
        ((TextView) findViewById(R.id.desc_tv)).setText(getResources().getString(R.string.desc_unlock_pdf));
        TextView plus_tv = (TextView) findViewById(R.id.plus_tv);
        plus_tv.setBackgroundColor(getResources().getColor(R.color.colorUnlock));
        plus_tv.setOnClickListener(this);
        String filePath = getIntent().getStringExtra("filepath");
        if (filePath != null) {
            file = new File(filePath);
            inputPassword();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_iv) {
            finish();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        Intent intent = new Intent(this, FileExploreSingleActivity.class);
        intent.putExtra("extension", "pdf");
        intent.putExtra("from", "unlock");
        intent.putExtra("noMsg", "PDF file not found !!!");
        startActivity(intent);
        finish();
    }

    private void inputPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        new AlertDialog.Builder(this).setTitle("Input password").setView(input)
                .setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String passwordStr = input.getText().toString();
                        if (passwordStr.isEmpty()) {
                            Utility.ToastMassage(UnlockPDFActivity.this, "Please Input Password  !!!");
                            inputPassword();
                        } else {
                            unlock(passwordStr);
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void unlock(String passwordStr) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("password", passwordStr);
        progressDialog = Utility.loadingDialogShow(this, getResources().getString(R.string.unlocking_file));
        new SendPostRequest(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Utility.loadingDialogDismiss(progressDialog);
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    if (jsonObject.getString("status").equals("1")) {
                        Intent intent = new Intent(UnlockPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "Unlock PDF");
                        intent.putExtra("urlStr", jsonObject.getString("link"));
                        intent.putExtra("filePath", Constants.MY_DIR + "Unlock_" + file.getName());
                        intent.putExtra("color", getResources().getString(R.color.colorUnlock));
                        startActivity(intent);
                    } else {
                        Utility.ToastMassage(UnlockPDFActivity.this, "Fail: " + jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(UnlockPDFActivity.this, "Fail !!!");
                }
                return true;
            }
        }), fields, "file").execute(Constants.getBaseURLUnlockPDF() + "unlock", file.toString());
    }
}
