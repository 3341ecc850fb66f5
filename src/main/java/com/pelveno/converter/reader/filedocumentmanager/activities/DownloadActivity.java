/*
 * Downloads a converted file from a URL and offers ways to open or share it. onCreate reads the
 * title, the URL, the target path and a colour string from the intent. It tints the screen with
 * that colour and keeps the part of the URL after a domain marker chosen by the title. Tapping
 * download checks the storage permission and the network, picks a file name no existing file uses,
 * and runs DownLoadGetTask with a Handler. When that Handler is called, it records the file, plays
 * a done animation and later asks whether to open the file. The share buttons and the open action
 * rely on the same mutable file field, which is renamed before the download.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.customview.GifDrawableImageViewTarget;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;
import com.pelveno.converter.reader.filedocumentmanager.webapis.DownLoadGetTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * This Handler is created on the main thread by initDownloadFileHandler before each download,
     * so its callback runs on the main thread. DownLoadGetTask receives it.
     */
    Handler downloadFileHandler;
    /**
     * finalURL is the full remote address, used both for the download and for opening office files
     * in WebViewActivity. downloadURL is the part after the domain marker, and it is stored with
     * the file name.
     */
    String finalURL, colorStr, downloadURL;
    String url_domain = "";
    File file;
    String fromTitle;

    LinearLayout mainLL, ll_download;
    TextView titleTV, downloadTV;
    ImageView closeIV, doneIV, downloadIV, facebookIV, whatsappIV, googleIV, moreIV, openBookIV;
    RelativeLayout downloadRL;
    /**
     * This starts true and becomes false only after a download produces the file. It then blocks a
     * second download.
     */
    boolean downloadFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Intent intent = getIntent();
        fromTitle = intent.getStringExtra("fromTitle");
        finalURL = intent.getStringExtra("urlStr");
        // The "filePath" extra is required, because new File(null) throws. The name can still
        // change in downloadTask if a file already exists at this path.
        file = new File(intent.getStringExtra("filePath"));
        colorStr = intent.getStringExtra("color");

        ll_download = findViewById(R.id.ll_download);
        // downloadFlag is still true here on every creation, so the download row always starts
        // visible.
        if (downloadFlag) {
            ll_download.setVisibility(View.VISIBLE);
        } else {
            ll_download.setVisibility(View.GONE);
        }

        if (fromTitle.equalsIgnoreCase("PDF To Word")) {
            url_domain = "org/";
        } else if (fromTitle.equalsIgnoreCase("PDF To PPT")) {
            url_domain = "com/";
        } else if (fromTitle.equalsIgnoreCase("PDF To Excel")) {
            url_domain = "com/";
        }

        String[] domainURL = finalURL.split(url_domain);
        downloadURL = domainURL[1];

        doneIV = findViewById(R.id.done_iv);

        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);

        mainLL = findViewById(R.id.main_ll);
        // Color.parseColor throws IllegalArgumentException for a missing or malformed colour
        // string, so the "color" extra must be a valid colour such as "#RRGGBB".
        mainLL.setBackgroundColor(Color.parseColor(colorStr));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorStr));
        }

        titleTV = findViewById(R.id.title_tv);
        titleTV.setText(fromTitle);

        downloadIV = findViewById(R.id.download_iv);
        downloadIV.setColorFilter(Color.parseColor(colorStr));

        downloadTV = findViewById(R.id.download_tv);
        downloadTV.setTextColor(Color.parseColor(colorStr));

        downloadRL = findViewById(R.id.download_rl);
        downloadRL.setOnClickListener(this);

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

        Utility.interstitialAdShow(this, 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadTask();
        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
        }
    }
    @Override
    public void onClick(View v) {
        // The share intent is built on every click, even for close. getUriForFile needs the file
        // to sit under a path that the provider authority exposes.
        Uri contentURI = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority),file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/" + Utility.getFileExtension(file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,fromTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, contentURI.toString());
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only open and download work before a download. Each share button first checks that the
        // file exists and otherwise shows a toast.
        switch (v.getId()) {
            case R.id.open_book:
                openConvertedFile();
                break;
            case R.id.download_rl:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadTask();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    downloadTask();
                }
                break;
            case R.id.close_iv:
                finish();
                break;
            case R.id.whatsapp_iv:
                // Setting a package limits the intent to that one app. If that app is not
                // installed, startActivity throws ActivityNotFoundException, which becomes a
                // toast.
                if (checkFileDownloaded(file)) {
                    shareIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(),"WhatsApp not installed !!!");
                    }
                }else {
                    Utility.ToastMassage(getApplicationContext(),"File not downloaded !!!");
                }
                break;
            case R.id.facebook_iv:
                if (checkFileDownloaded(file)) {
                    shareIntent.setPackage("com.facebook.katana");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(),"Facebook not installed !!!");
                    }
                }else {
                    Utility.ToastMassage(getApplicationContext(),"File not downloaded !!!");
                }
                break;
            case R.id.google_iv:
                if (checkFileDownloaded(file)) {
                    // This button targets the package named here. The toast text does not change
                    // which app is asked.
                    shareIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException ex) {
                        Utility.ToastMassage(getApplicationContext(),"Google+ not installed !!!");
                    }
                }else {
                    Utility.ToastMassage(getApplicationContext(),"File not downloaded !!!");
                }
                break;
            case R.id.more_iv:
                if (checkFileDownloaded(file)) {
                    // With no package set, the chooser lists every app that accepts the generic
                    // type.
                    shareIntent.setType("application/*");
                    startActivity(Intent.createChooser(shareIntent, "Share with..."));
                }else {
                    Utility.ToastMassage(getApplicationContext(),"File not downloaded !!!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The renamed file, the handler and the task are all set up only when no download has finished
     * yet and a network is available.
     */
    private void downloadTask() {
        if (downloadFlag) {
            if (Utility.isNetworkConnected(getApplicationContext())) {
                File folder = new File(file.getParent());
                if (!folder.exists()) {
                    new File(file.getParent()).mkdirs();
                }
                String folderPath = file.getParent() + "/";
                String fileName = Utility.getFileName(file);
                String fileExtension = "." + Utility.getFileExtension(file);
                int nameCount = 1;
                // If out.DOCX exists, the loop tries out_1.docx, then out_2.docx, and so on. Only
                // the numbered names have their extension lower-cased.
                while (file.exists()) {
                    file = new File(folderPath + fileName + "_" + nameCount + fileExtension.toLowerCase());
                    nameCount++;
                }
                // The handler must exist before download() passes it to the task.
                initDownloadFileHandler();
                download();
            } else {
                Utility.ToastMassage(this, getString(R.string.no_internet));
            }
        }else {
            Utility.ToastMassage(this, "Already downloaded !!!");
        }
    }

    void download() {
        // finalURL is the source, and file's current path, possibly renamed above, is the target.
        new DownLoadGetTask(DownloadActivity.this, downloadFileHandler, file.toString()).execute(finalURL);
    }

    private void initDownloadFileHandler() {
        downloadFileHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The message contents are not read: the download counts as a success only if the
                // file exists when the callback runs.
                if (file.exists()) {

                    downloadFlag = false;

                    Utility.ToastMassage(DownloadActivity.this, "Download completed");

                    // The path is trimmed before it is added to the recent-files list.
                    SharedPreferencesUtil.addRecentFileList(DownloadActivity.this, file.toString().trim());

                    if (fromTitle.equalsIgnoreCase("PDF To Word")) {
                        SharedPreferencesUtil.addDocUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                    } else if (fromTitle.equalsIgnoreCase("PDF To PPT")) {
                        SharedPreferencesUtil.addPptUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                    } else if (fromTitle.equalsIgnoreCase("PDF To Excel")) {
                        SharedPreferencesUtil.addExcelUrlList(DownloadActivity.this, file.getName() + "$" + downloadURL);
                    }

                    // Glide is given the application context, so the load is not tied to this
                    // activity's lifecycle. Disk caching is turned off for the animation.
                    Glide.with(PDFManagerApplication.getContext()).load(R.drawable.done_gif).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(new GifDrawableImageViewTarget(doneIV, 1));

                    // Hiding the row removes the download button. downloadFlag also stops a repeat
                    // download from any other path.
                    ll_download.setVisibility(View.GONE);

                    // The open prompt appears 2000 ms after the animation starts. It is skipped if
                    // the activity is already finishing or destroyed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!DownloadActivity.this.isFinishing() && !DownloadActivity.this.isDestroyed()) {
                                openFileDialog();
                            }
                        }
                    }, 2000);
                } else {
                    Utility.ToastMassage(DownloadActivity.this, "Fail !!!");
                }
                return true;
            }
        });
    }

    /**
     * Any exception while building or showing the dialog is printed and the prompt is skipped.
     */
    private void openFileDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.open_file_msg));
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openConvertedFile();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utility.ToastMassage(getApplicationContext(), "You can also open by clicking file icon");
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openConvertedFile() {
        if (file.exists()) {
            // The test is case-sensitive on the whole path, so a name ending in "PDF" goes to the
            // other branches.
            if (file.toString().endsWith("pdf")) {
                // The raw path is parsed without a scheme and passed to PdfViewActivity as the
                // intent data.
                Uri path = Uri.parse(file.toString());
                Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(path);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, WebViewActivity.class);

                // Both "doc" and "docx" are checked because "docx" does not end with "doc". Office
                // files open in WebViewActivity from the remote finalURL, not from the local copy.
                if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") || Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                    intent.putExtra("downloadUrl", finalURL);
                    startActivity(intent);
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") || Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                    intent.putExtra("downloadUrl", finalURL);
                    startActivity(intent);
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") || Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                    intent.putExtra("downloadUrl", finalURL);
                    startActivity(intent);
                }else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Uri fileUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and higher the file is shared through the FileProvider
                            // with a content URI. Older versions get a plain file URI.
                            fileUri = FileProvider.getUriForFile(PDFManagerApplication.getContext(),PDFManagerApplication.getContext().getString(R.string.file_provider_authority),file);
                        }else {
                            fileUri= Uri.fromFile(file);
                        }
                        // The MIME type is guessed from the file's leading bytes, read through a
                        // stream that supports mark, and may be null if it is not recognised.
                        String mimeType;
                        try (InputStream targetStream = new BufferedInputStream(new FileInputStream(file))) {
                            mimeType = URLConnection.guessContentTypeFromStream(targetStream);
                        }
                        // setFlags replaces the NEW_TASK flag set earlier, so the intent carries
                        // only NO_HISTORY plus the read grant.
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(fileUri, mimeType);
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "Sorry, couldn't find a viewer for this kind of file", Toast.LENGTH_SHORT).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Utility.ToastMassage(getApplicationContext(), "File Not Found");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            Utility.ToastMassage(getApplicationContext(), "Please download file first !!!");
        }
    }

    /**
     * This checks only that the file exists, not that its download has finished or is complete.
     */
    private boolean checkFileDownloaded(File file) {
        return file.exists();
    }
}
