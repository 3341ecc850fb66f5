/*
 * Runs the unlock step for a PDF already chosen on the inherited screen. startTask opens a
 * password dialog. An empty entry shows a toast and reopens the dialog, while a filled one is sent
 * with the file in fileInput as a multipart POST behind a progress dialog. The handler closes that
 * dialog and reads the reply as JSON. A status of "1" opens DownloadActivity with the returned
 * link and fileOutput as the save path; any other status shows a toast with the server's message.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.SendPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Unlock PDF: picks a PDF, asks its password, posts both to the unlock service ("file" and field "password")
 * and hands the returned link to DownloadActivity as Unlock_<name>. The screen and picker are CompressPDFActivity's.
 */
public class UnlockPDFActivity extends CompressPDFActivity {

    /**
     * Held in a field so the reply handler, which runs later on the main thread, can close the
     * dialog that unlock opened.
     */
    private Dialog progressDialog;

    {
        // The instance initializer sets the inherited tool settings during construction, so they
        // are in place before onCreate runs.
        tool = "Unlock";
        color = R.color.colorUnlock;
        picture = R.drawable.unlock;
        desc = R.string.desc_unlock_pdf;
    }

    @Override
    void startTask() {
        inputPassword();
    }

    private void inputPassword() {
        final EditText input = new EditText(this);
        // The password input type keeps the keyboard from suggesting words, and the transformation
        // method masks each character as it is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        new AlertDialog.Builder(this).setTitle("Input password").setView(input)
                .setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String passwordStr = input.getText().toString();
                        if (passwordStr.isEmpty()) {
                            Utility.ToastMassage(UnlockPDFActivity.this, "Please Input Password  !!!");
                            // Opens a fresh dialog, because the one just clicked is dismissed by
                            // the positive button.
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
        // The password goes into a text part of the multipart body, and the file follows it as the
        // part named "file".
        fields.put("password", passwordStr);
        progressDialog = Utility.loadingDialogShow(this, getResources().getString(R.string.unlocking_file));
        new SendPostRequest(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Utility.loadingDialogDismiss(progressDialog);
                try {
                    // msg.what is not read. A failed request carries exception text such as
                    // "java.io.IOException: HTTP 500", which is not JSON, so it lands in the
                    // JSONException branch.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // A reply without "status", or without "link" on success, also throws
                    // JSONException and ends as "Fail !!!".
                    if (jsonObject.getString("status").equals("1")) {
                        Intent intent = new Intent(UnlockPDFActivity.this, DownloadActivity.class);
                        intent.putExtra("fromTitle", "Unlock PDF");
                        intent.putExtra("urlStr", jsonObject.getString("link"));
                        intent.putExtra("filePath", fileOutput.toString());
                        intent.putExtra("color", getResources().getString(R.color.colorUnlock));
                        startActivity(intent);
                    } else {
                        Utility.ToastMassage(UnlockPDFActivity.this, "Fail: " + jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    Utility.ToastMassage(UnlockPDFActivity.this, "Fail !!!");
                }
                // Returning true tells the Handler the message was consumed.
                return true;
            }
        }), fields, "file").execute(Constants.getBaseURLUnlockPDF() + "unlock", fileInput.toString());
    }
}
