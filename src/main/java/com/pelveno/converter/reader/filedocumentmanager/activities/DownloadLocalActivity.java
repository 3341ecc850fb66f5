/*
 * Shows the result of a compress, merge or rotate operation on a local file and lets the user open
 * or share the output. onCreate reads the title, operation kind, theme color and output path from
 * the intent and records the output in the recent-file list. It then fills the summary text for
 * the operation and, 2 s later, asks whether to open the file. Share taps send the file through a
 * FileProvider content URI to a named app or a chooser, and opening hands its path to
 * PdfViewActivity. Both actions first check that the output file exists.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.customview.GifDrawableImageViewTarget;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;

public class DownloadLocalActivity extends AppCompatActivity implements View.OnClickListener {

    TextView sizeTV, titleTV;
    String fromStr, fromTitle, colorStr;
    ImageView doneIV, closeIV, facebookIV, whatsappIV, googleIV, moreIV, openBookIV;
    LinearLayout mainLL;
    /**
     * fileOld is set only for a compress result; the merge and rotate cases leave it null.
     */
    File fileOld, fileNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_local);
        // Any exception while reading extras or setting up views prints its trace and closes the
        // activity. One example is a missing filePathNew, which makes new File throw
        // NullPointerException.
        try {
            Intent callMain = getIntent();
            fromTitle = callMain.getStringExtra("title");
            fromStr = callMain.getStringExtra("from");
            colorStr = callMain.getStringExtra("color");
            fileNew = new File(callMain.getStringExtra("filePathNew"));
            // The output is recorded as recent as soon as the screen opens, before any user
            // action.
            SharedPreferencesUtil.addRecentFileList(DownloadLocalActivity.this, fileNew.toString().trim());

            doneIV = findViewById(R.id.done_iv);
            Glide.with(this).load(R.drawable.done_gif).into(new GifDrawableImageViewTarget(doneIV, 1));
            closeIV = findViewById(R.id.close_iv);
            closeIV.setOnClickListener(this);
            mainLL = findViewById(R.id.main_ll);
            mainLL.setBackgroundColor(Color.parseColor(colorStr));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(colorStr));
            }
            titleTV = findViewById(R.id.title_tv);
            titleTV.setText(fromTitle);

            sizeTV = findViewById(R.id.file_size_tv);
            String summaryStr;
            // fromStr selects the summary text. A null fromStr throws here and ends the activity
            // through the catch.
            if (fromStr.equalsIgnoreCase("compress")) {
                fileOld = new File(callMain.getStringExtra("filePathOld"));
                // Both sizes come from Utility.getFileSize, giving text of the form Reduce, the
                // old size, To, then the new size.
                summaryStr = "Reduce " + Utility.getFileSize(fileOld) + " To "
                        + Utility.getFileSize(fileNew);
            } else if (fromStr.equalsIgnoreCase("merge")) {
                String totalPages = callMain.getStringExtra("totalPages");
                summaryStr = "Merge files with total " + totalPages + " pages";
            } else {
                // Any value other than compress or merge is treated as a rotation: angle "90"
                // gives "Rotate file to right with 90°".
                String angle = callMain.getStringExtra("angle");
                summaryStr = "Rotate file to right with " + angle + "\u00b0";
            }
            sizeTV.setText(summaryStr);

            openBookIV = findViewById(R.id.open_book);
            openBookIV.setOnClickListener(this);
            facebookIV = findViewById(R.id.facebook_iv);
            facebookIV.setOnClickListener(this);
            whatsappIV = findViewById(R.id.whatsapp_iv);
            whatsappIV.setOnClickListener(this);
            googleIV = findViewById(R.id.google_iv);
            googleIV.setOnClickListener(this);
            moreIV = findViewById(R.id.more_iv);
            moreIV.setOnClickListener(this);

            // The open prompt appears 2 s after start unless the activity is finishing or was
            // destroyed meanwhile, as on a rotation, whose new instance posts its own.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!DownloadLocalActivity.this.isFinishing() && !DownloadLocalActivity.this.isDestroyed()) {
                        openFileDialog();
                    }
                }
            }, 2000);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The share intent is built before the switch, so it is created for every tap, close and
        // open included. FileProvider turns fileNew into a content URI under the app's authority,
        // and the read-grant flag lets the receiving app open it.
        Uri resultUri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), fileNew);
        Intent fileIntent = new Intent();
        fileIntent.setAction(Intent.ACTION_SEND);
        String fileType = Utility.getFileExtension(fileNew);
        // The MIME type is application/ followed by what Utility.getFileExtension returns, for
        // example application/pdf if it returns pdf.
        fileIntent.setType("application/" + fileType);
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
        // The same content URI goes into both the text, as text, and the stream extras.
        fileIntent.putExtra(Intent.EXTRA_TEXT, resultUri.toString());
        fileIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
        fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (v.getId()) {
            case R.id.close_iv:
                finish();
                break;
            case R.id.open_book:
                openConvertedFile();
                break;
            case R.id.whatsapp_iv:
                if (checkFileDownloaded(fileNew)) {
                    // setPackage limits the send to that app. If the app is not installed,
                    // startActivity throws ActivityNotFoundException and a toast is shown instead.
                    fileIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(fileIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "WhatsApp not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
                break;
            case R.id.facebook_iv:
                if (checkFileDownloaded(fileNew)) {
                    fileIntent.setPackage("com.facebook.katana");
                    try {
                        startActivity(fileIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "Facebook not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
                break;
            case R.id.google_iv:
                if (checkFileDownloaded(fileNew)) {
                    fileIntent.setPackage("com.google.android.apps.plus");
                    try {
                        startActivity(fileIntent);
                    } catch (ActivityNotFoundException e) {
                        Utility.ToastMassage(getApplicationContext(), "Google+ not installed !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
                break;
            case R.id.more_iv:
                if (checkFileDownloaded(fileNew)) {
                    fileIntent.setType("application/*");
                    startActivity(Intent.createChooser(fileIntent, "Share with..."));
                } else {
                    Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
                }
                break;
            default:
                break;
        }
    }

    private void openFileDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadLocalActivity.this);
        dialog.setMessage(getResources().getString(R.string.open_file_msg));
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openConvertedFile();
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utility.ToastMassage(getApplicationContext(), "You can also open by clicking file icon");
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void openConvertedFile() {
        if (checkFileDownloaded(fileNew)) {
            // PdfViewActivity receives the plain file path parsed as a Uri, not the content URI
            // used for sharing.
            Uri uri = Uri.parse(fileNew.toString());
            Intent mainPDFViewIntent = new Intent(getApplicationContext(), PdfViewActivity.class);
            mainPDFViewIntent.setAction(Intent.ACTION_VIEW);
            mainPDFViewIntent.setData(uri);
            startActivity(mainPDFViewIntent);
        } else {
            Utility.ToastMassage(getApplicationContext(), "File not converted !!!");
        }
    }

    /**
     * Returns whether the path exists and nothing more, so an empty file also passes.
     */
    private boolean checkFileDownloaded(File file) {
        if (file.exists()) {
            return true;
        }
        return false;
    }
}
