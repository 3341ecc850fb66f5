/*
 * Merges several local PDFs into one new file with iText's PdfCopy and then opens
 * DownloadLocalActivity for it. When started with a "filepaths" extra of paths joined by "&&&",
 * onCreate splits the paths and picks an output name in Constants.MY_DIR that does not yet exist.
 * It then runs MergeTask, which copies every page of each source in order on a background thread
 * and counts the pages in totalPage. sourcePaths, fileOutput and totalPage are set before or
 * during the task and read in onPostExecute. Without the extra, the screen only offers Select
 * PDFs, which leads to FileExploreMultiActivity.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;

public class MergePDFActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout titleLinearLayout;
    ImageView backIV, imageView, selectFileIV;
    TextView titleTV, descTV;
    String filePathStr, downloadLocationParent;
    /**
     * Keeps the order of the extra, and that order is the page order of the merged file.
     */
    String[] sourcePaths;
    File fileOutput;
    Dialog myProgressDialog;
    /**
     * The sum of the page counts of all sources, passed on as the totalPages extra.
     */
    int totalPage = 0;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);
        AudienceNetworkAds.initialize(this);
        showFBInterstitial();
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
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorMerge));
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        titleTV = findViewById(R.id.title);
        titleTV.setText("Merge PDFs");
        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.merge);
        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_merge_pdf));
        TextView plusTv = findViewById(R.id.plus_tv);
        plusTv.setBackgroundColor(getResources().getColor(R.color.colorMerge));
        plusTv.setText("Select PDFs");
        plusTv.setOnClickListener(this);

        filePathStr = getIntent().getStringExtra("filepaths");
        filePathStr = (filePathStr == null) ? "" : filePathStr;
        if (!filePathStr.equalsIgnoreCase("")) {
            // For example, "a.pdf&&&b.pdf" gives ["a.pdf", "b.pdf"], and a path without the
            // separator gives a one-element array.
            sourcePaths = filePathStr.split("&&&");
            downloadLocationParent = Constants.MY_DIR;
            // Creates the output folder, and any missing parents, before the output file is named.
            if (!new File(downloadLocationParent).exists()) {
                new File(downloadLocationParent).mkdirs();
            }
            // The output is named after the first source: a source /x/report.pdf gives
            // Merged_report.pdf in MY_DIR.
            fileOutput = new File(downloadLocationParent + "/Merged_" + new File(sourcePaths[0]).getName());
            String pathStr = fileOutput.getParent() + "/";
            String name = Utility.getFileName(fileOutput);
            String ext = "." + Utility.getFileExtension(fileOutput);
            // Each candidate is pathStr + name + "_" + k + ext, so suffixes count up from 1 on the
            // same base and never stack: _1, then _2, and so on until a free name is found.
            int k = 1;
            while (fileOutput.exists()) {
                fileOutput = new File(pathStr + name + "_" + k + ext);
                k++;
            }

            // Runs the merge off the main thread; the result is handled in onPostExecute.
            new MergeTask().execute();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.plus_tv:
                // Runtime permission is needed only from API 23 on; older versions open the picker
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of the first permission opens the picker; a denial or an empty result shows a
        // toast and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        // Uses the same 3000 ms Loading Ads delay as JPGToPDFActivity, then opens the multi-file
        // picker limited to the pdf extension, together with the text it shows when no file
        // matches.
        if (Utility.isNetworkConnected(getApplicationContext())) {
            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            pd.setCancelable(false);
            pd.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    Intent intent = new Intent(MergePDFActivity.this, FileExploreMultiActivity.class);
                    intent.putExtra("extension", "pdf");
                    intent.putExtra("noMsg", "PDF file not found !!!");
                    startActivity(intent);
                    displayFBInterstitial();
                    finish();
                }
            }, 3000);
        } else {
            Utility.ToastMassage(this, getString(R.string.no_internet));
        }
    }

    /**
     * Runs a single merge; the result string is "done" on success and "" after any exception.
     */
    public class MergeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = Utility.loadingDialogShow(MergePDFActivity.this, getResources().getString(R.string.merging_file));
        }

        protected String doInBackground(Void... v) {
            // Declared outside the try so that the catch can close whichever reader was open when
            // an exception occurred.
            PdfReader reader = null;
            // try-with-resources closes the output stream on both ways out; on success that
            // happens after document.close().
            try (FileOutputStream output = new FileOutputStream(fileOutput)) {
                Document document = new Document();
                // PdfCopy writes imported pages to output, and the document must be opened before
                // any page is added.
                PdfCopy copy = new PdfCopy(document, output);
                document.open();
                int noOfPages;
                for (String sourcePath : sourcePaths) {
                    if (reader != null) {
                        // The previous source's pages are written out, so its reader is closed.
                        copy.freeReader(reader);
                        reader.close();
                    }
                    reader = new PdfReader(sourcePath);
                    noOfPages = reader.getNumberOfPages();
                    totalPage += noOfPages;
                    // PdfReader numbers pages from 1, hence the loop from 1 to noOfPages
                    // inclusive. For sources of 3 and 5 pages, pages 1 to 3 of the first and then
                    // 1 to 5 of the second are appended, and totalPage ends at 8.
                    for (int page = 1; page <= noOfPages; page++) {
                        copy.addPage(copy.getImportedPage(reader, page));
                    }
                }

                // Closing the document finishes the output file. It comes before the last
                // reader.close() because the last pages were imported from that reader.
                document.close();
                if (reader != null) {
                    reader.close();
                }
                return "done";
            } catch (Exception e) {
                e.printStackTrace();
                if (reader != null) {
                    reader.close();
                }
                // A failed merge leaves no partial file behind.
                fileOutput.delete();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.loadingDialogDismiss(myProgressDialog);
            // Both an empty result and a missing output file show the failure toast; only a
            // finished file opens DownloadLocalActivity.
            if (result.equalsIgnoreCase("")) {
                Utility.ToastMassage(MergePDFActivity.this, "Fail  !!!");
            } else {
                if (fileOutput.exists()) {
                    String colorStr = getResources().getString(R.color.colorMerge);
                    Intent intent = new Intent(MergePDFActivity.this, DownloadLocalActivity.class);
                    intent.putExtra("title", "Merge PDFs");
                    intent.putExtra("from", "merge");
                    intent.putExtra("color", colorStr);
                    intent.putExtra("filePathNew", fileOutput.toString());
                    // The page count is sent as text.
                    intent.putExtra("totalPages", String.valueOf(totalPage));
                    startActivity(intent);
                } else {
                    Utility.ToastMassage(MergePDFActivity.this, "Fail  !!!");
                }
            }
        }
    }

    /**
     * Creates and loads the interstitial; all listener callbacks are empty.
     */
    public void showFBInterstitial() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    public void displayFBInterstitial() {
        // The ad is shown only if it has loaded; otherwise the call does nothing.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial made in onCreate goes with this screen.
        interstitialAd.destroy();
    }
}
