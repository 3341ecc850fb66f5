/*
 * Downloads a document's pages as separate image files from a server into a new local folder, then
 * lets the user open or share that folder. onCreate reads the URL parts, folder path, page count
 * and theme color from the launching intent. A tap on the download row checks the storage
 * permission, and downloadTask then starts one DownLoadJPGTask per page. Each task reports back
 * through onPostExecute, which shares the downloads, failedPages and downloadFlag fields with
 * downloadTask. Once every page has reported, it either wipes the folder or marks the download
 * done and offers to open it. Open and share taps go ahead only when the folder holds exactly
 * responsePageNum files.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.customview.GifDrawableImageViewTarget;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadJPGsActivity extends AppCompatActivity implements View.OnClickListener {

    TextView titleTV, downloadTV;
    ImageView doneIV, closeIV, openBookIV, downloadIV, facebookIV, whatsappIV, googleIV, moreIV;
    RelativeLayout downloadRL;
    LinearLayout mainLL, ll_download;
    File file;
    Dialog dialog;
    /**
     * Number of pages to fetch, parsed from the "num" extra. It sets both how many tasks start and
     * how many files the folder must hold before open or share is allowed.
     */
    int responsePageNum;
    /**
     * finalURL and responseFileName form each page URL with the padded page number and
     * responseExt, for page 7 finalURL + responseFileName + "-007" + responseExt.
     */
    String fromTitle, colorStr, finalURL, responseExt, responseFileName;
    /**
     * Counts finished page tasks, failed ones included, because onPostExecute runs either way.
     * Completion is detected when this equals responsePageNum; failedPages counts the failed ones.
     */
    int downloads = 0, failedPages = 0;
    /**
     * Stays true until every page has been saved. After that, another tap on download only
     * shows a toast. Nothing resets it within one activity instance.
     */
    boolean downloadFlag = true;
    String result1 = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        Intent callDownloadJPGs = getIntent();
        fromTitle = callDownloadJPGs.getStringExtra("fromTitle");
        finalURL = callDownloadJPGs.getStringExtra("urlStr");
        // file starts as the requested folder path, but downloadTask may replace it with a
        // suffixed one, and every later check and share uses the replaced value.
        file = new File(callDownloadJPGs.getStringExtra("filePath"));
        colorStr = callDownloadJPGs.getStringExtra("color");
        responseFileName = callDownloadJPGs.getStringExtra("filename");
        responseExt = callDownloadJPGs.getStringExtra("ext");
        // Integer.parseInt throws NumberFormatException if the "num" extra is missing or not a
        // number, which ends onCreate with an exception.
        responsePageNum = Integer.parseInt(callDownloadJPGs.getStringExtra("num"));

        doneIV = findViewById(R.id.done_iv);

        closeIV = findViewById(R.id.close_iv);
        closeIV.setOnClickListener(this);
        mainLL = findViewById(R.id.main_ll);
        // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
        // otherwise. The same color also tints the status bar, the download icon and the download
        // text.
        mainLL.setBackgroundColor(Color.parseColor(colorStr));
        ll_download = findViewById(R.id.ll_download);
        if (downloadFlag) {
            ll_download.setVisibility(View.VISIBLE);
        } else {
            ll_download.setVisibility(View.GONE);
        }
        // The status bar color can only be set from Lollipop on. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // must be set, and translucent status cleared, for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorStr));
        }

        titleTV = findViewById(R.id.title_tv);
        titleTV.setText(fromTitle);

        openBookIV = findViewById(R.id.open_book);
        openBookIV.setOnClickListener(this);

        downloadIV = findViewById(R.id.download_iv);
        downloadIV.setColorFilter(Color.parseColor(colorStr));

        downloadTV = findViewById(R.id.download_tv);
        downloadTV.setTextColor(Color.parseColor(colorStr));

        downloadRL = findViewById(R.id.download_rl);
        downloadRL.setOnClickListener(this);

        facebookIV = findViewById(R.id.facebook_iv);
        facebookIV.setOnClickListener(this);
        whatsappIV = findViewById(R.id.whatsapp_iv);
        whatsappIV.setOnClickListener(this);
        googleIV = findViewById(R.id.google_iv);
        googleIV.setOnClickListener(this);
        moreIV = findViewById(R.id.more_iv);
        moreIV.setOnClickListener(this);
        Utility.ToastMassage(getApplicationContext(), "After download all images you can open it");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because the single request asks for one permission. A
        // grant starts the download right away, just as a tap with the permission already held
        // would.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadTask();
        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
        }
    }

    private void downloadTask() {
        // Without a network connection nothing is created on disk and no task starts.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            // pick a folder name that does not exist yet by appending a counter, unless every page
            // is already in the folder
            int j = 1;
            while (downloadFlag && file.exists()) {
                // The suffix is added to the current name, so names grow: with book and book_1
                // both present, the loop tries book_1, then book_1_2 because file is now book_1,
                // and it stops at the first name that does not exist.
                String folderNew = file.getParent() + File.separator + file.getName() + "_" + j;
                file = new File(folderNew);
                j++;
            }
            // mkdirs also creates any missing parent folders of the chosen path.
            if (!file.exists()) {
                file.mkdirs();
            }
            int i = responsePageNum;
            if (downloadFlag) {
                dialog = Utility.loadingDialogShow(this, getResources().getString(R.string.downloading_images));
                // Tasks are created from the last page down to page 1. execute uses AsyncTask's
                // default serial executor, so the pages download one after another on a background
                // thread.
                while (i != 0) {
                    // page number padded to three digits
                    String p = "00" + String.valueOf(i);
                    // Example: i = 7 gives "007", i = 42 gives "0042" cut to "042", and i = 123
                    // gives "00123" cut to "123". responseExt is then appended unchanged.
                    String downloadName = p.substring(p.length() - 3, p.length()) + responseExt;
                    final String downloadImagesURL = finalURL + responseFileName + "-" + downloadName;
                    DownLoadJPGTask downLoadJPGTask = new DownLoadJPGTask();
                    // The local name uses only the text before the first underscore of the folder
                    // name, so folder book_1_2 still yields files such as book_007 followed by the
                    // extension.
                    final String outFileName = file.toString() + "/" + file.getName().split("_")[0] + "_" + downloadName;
                    downLoadJPGTask.execute(downloadImagesURL, outFileName);
                    i--;
                }
            } else {
                // Reached once downloadFlag has gone false after a complete download, so the
                // finished folder is neither renamed nor refilled.
                Utility.ToastMassage(this, "Already downloaded !!!");
            }
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.close_iv:
                finish();
                break;
            case R.id.download_rl:
                // From Android M on, storage write access must be granted at run time. Request
                // code 3 comes back through onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadTask();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    downloadTask();
                }
                break;
            case R.id.open_book:
                openConvertedImages();
                break;
            case R.id.whatsapp_iv:
                // Sharing needs the folder to exist with exactly responsePageNum files in it.
                // JPGShareMultipleActivity gets the folder path, a target package and the message
                // to show when that package is missing.
                if (file.exists()) {
                    File[] files = file.listFiles();

                    if (checkFileDownloaded(file) && responsePageNum == files.length) {
                        Intent whatsapp = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        whatsapp.putExtra("filepath", file.toString());
                        whatsapp.putExtra("package", "com.whatsapp");
                        whatsapp.putExtra("msg", "WhatsApp not installed !!!");
                        startActivity(whatsapp);
                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
                break;
            case R.id.facebook_iv:
                if (file.exists()) {
                    File[] files = file.listFiles();

                    if (checkFileDownloaded(file) && responsePageNum == files.length) {
                        Intent facebook = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        facebook.putExtra("filepath", file.toString());
                        facebook.putExtra("package", "com.facebook.katana");
                        facebook.putExtra("msg", "Facebook not installed !!!");
                        startActivity(facebook);
                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
                break;
            case R.id.google_iv:
                if (file.exists()) {
                    File[] files = file.listFiles();

                    if (checkFileDownloaded(file) && responsePageNum == files.length) {
                        Intent google = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        google.putExtra("filepath", file.toString());
                        google.putExtra("package", "com.google.android.apps.plus");
                        google.putExtra("msg", "Google+ not installed !!!");
                        startActivity(google);
                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
                break;
            case R.id.more_iv:
                if (file.exists()) {
                    File[] files = file.listFiles();

                    if (checkFileDownloaded(file) && responsePageNum == files.length) {
                        Intent more = new Intent(getApplicationContext(), JPGShareMultipleActivity.class);
                        more.putExtra("filepath", file.toString());
                        // An empty package is passed for the generic share choice instead of a
                        // named app.
                        more.putExtra("package", "");
                        more.putExtra("msg", "Social app not installed !!!");
                        startActivity(more);
                    } else {
                        Utility.ToastMassage(this, "Files not downloaded !!!");
                    }
                } else {
                    Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
                }
                break;
        }
    }

    /**
     * Reports only whether the path exists; it does not look at the folder contents.
     */
    private boolean checkFileDownloaded(File file) {
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private void openConvertedImages() {
        if (file.exists()) {
            File[] files = file.listFiles();
            // A folder whose file count differs from responsePageNum, such as one from a partial
            // run, is refused with the same toast as a missing folder.
            if (responsePageNum == files.length) {
                Intent explore = new Intent(getApplicationContext(), JPGExploreActivity.class);
                explore.putExtra("filepath", file.toString());
                explore.putExtra("package", "");
                explore.putExtra("msg", "Folder empty found !!!");
                startActivity(explore);
            } else {
                Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
            }
        } else {
            Utility.ToastMassage(getApplicationContext(), "Please download images first !!!");
        }
    }

    private void openFileDialog() {
        // Any exception while building or showing the prompt is printed and otherwise ignored.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadJPGsActivity.this);
            dialog.setMessage(getResources().getString(R.string.open_file_msg));
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openConvertedImages();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params[0] is the image URL and params[1] the output path. doInBackground returns null for a
     * saved page and "error" for a failed one.
     */
    private class DownLoadJPGTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                int fileLength = urlConnection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());

                File newfile = new File(params[1]);
                if (newfile.exists()) {
                    newfile.delete();
                }
                OutputStream output = new FileOutputStream(newfile);
                try {
                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent received so far: for example, 512 of 2048 bytes gives 25.
                        publishProgress("" + (int) ((total * 100) / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();
                } finally {
                    output.close();
                    input.close();
                }
                result1 = "done";

            } catch (Exception e) {
                // onPostExecute still runs and counts this page, as a failed one.
                e.printStackTrace();
                return "error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so these counters need no lock. Failed pages
            // count too; when any page failed the download ends as failed and can be tapped again.
            downloads++;
            if (result != null) {
                failedPages++;
            }
            if (downloads == responsePageNum && failedPages > 0) {
                // The counters go back to zero so that a retry counts its own tasks from the
                // start.
                downloads = 0;
                failedPages = 0;
                // The partial folder goes, so that another tap downloads into the same name.
                File[] pages = file.listFiles();
                for (int i = 0; pages != null && i < pages.length; i++) {
                    pages[i].delete();
                }
                file.delete();
                Utility.loadingDialogDismiss(dialog);
                Utility.ToastMassage(DownloadJPGsActivity.this, "Fail !!!");
            } else if (downloads == responsePageNum) {
                // With downloadFlag false, downloadTask neither renames nor downloads again, and
                // later taps on download only show a toast.
                downloadFlag = false;
                Utility.loadingDialogDismiss(dialog);
                Utility.ToastMassage(DownloadJPGsActivity.this, "Download completed");
                // The finished folder path is added to the recent list kept by
                // SharedPreferencesUtil.
                SharedPreferencesUtil.addRecentFileList(DownloadJPGsActivity.this, file.toString().trim());
                // Glide plays the done animation into doneIV, loaded from resources with disk
                // caching turned off.
                Glide.with(PDFManagerApplication.getContext())
                        .load(R.drawable.done_gif)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new GifDrawableImageViewTarget(doneIV, 1));
                // The download row is hidden once every page is saved, leaving only open and
                // share.
                ll_download.setVisibility(View.GONE);
                // The open prompt comes 2 s later and is skipped if the activity is already
                // finishing or destroyed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!DownloadJPGsActivity.this.isFinishing() && !DownloadJPGsActivity.this.isDestroyed()) {
                            openFileDialog();
                        }
                    }
                }, 2000);
            }
        }
    }
}
