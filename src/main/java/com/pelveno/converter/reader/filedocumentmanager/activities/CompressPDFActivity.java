/*
 * Compresses a PDF with iText and hands the result to the next screen. onCreate reads the
 * "filepath" extra. With a path, it builds an output name under Constants.MY_DIR that no existing
 * file uses and starts CompressTask at once. Without one, it only shows the tool screen, whose
 * plus button checks the storage permission and opens FileExploreSingleActivity. CompressTask
 * shows a loading dialog, rewrites the PDF on a worker thread, and on success starts
 * DownloadLocalActivity with the new and old paths. The fileInput and fileOutput fields are set in
 * onCreate before the task starts, and all three task stages read them.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressPDFActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both are set only when a path arrives, before startTask. fileOutput ends as the first free
     * candidate name, so it is not always <tool>_<input name>.
     */
    File fileInput, fileOutput;
    String filePathStr, baseUrlStr;
    // RotatePDFActivity and UnlockPDFActivity run on this screen with their own tool name, colour, picture and description.
    String tool = "Compress";
    /**
     * These hold resource ids, not values: a colour id, a drawable id and a string id. onCreate
     * resolves them through getResources() or the view setters.
     */
    int color = R.color.colorCompress, picture = R.drawable.compress, desc = R.string.desc_compress_pdf;

    TextView titleTV, descTV;
    ImageView backIV, imageView;

    LinearLayout titleLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);

        // The banner stays hidden until a load succeeds, so a failed request leaves no empty
        // space. When ads are removed, no request is made at all.
        if (!PDFManagerApplication.getAdRemoved()){
            final AdView adView= findViewById(R.id.adView);
            adView.setVisibility(View.GONE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(color));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText(tool + " PDF");

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(picture);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(desc));

        TextView plusTV = findViewById(R.id.plus_tv);
        plusTV.setBackgroundColor(getResources().getColor(color));
        plusTV.setOnClickListener(this);

        // A missing extra is treated like an empty path, so the screen opens without starting a
        // task and waits for the plus button.
        filePathStr = getIntent().getStringExtra("filepath");
        if (filePathStr == null) {
            filePathStr = "";
        }

        if (!filePathStr.equalsIgnoreCase("")) {
            fileInput = new File(filePathStr);
            fileOutput = new File(Constants.MY_DIR);
            if (!fileOutput.exists()) {
                fileOutput.mkdirs();
            }
            // For an input of /x/report.pdf, the first candidate is MY_DIR/Compress_report.pdf.
            // The input's own folder plays no part in the output location.
            fileOutput = new File(fileOutput.toString() + "/" + tool + "_" + fileInput.getName());
            String folderPath = fileOutput.getParent() + "/";
            String fileName = Utility.getFileName(fileOutput);
            String fileExtension = "." + Utility.getFileExtension(fileOutput);
            int nameCount = 1;
            // The output name never overwrites an existing file. If <tool>_<name> is taken, it
            // tries fileName_1.ext, then fileName_2.ext, and so on, until a free name is found.
            while (fileOutput.exists()) {
                fileOutput = new File(folderPath + fileName + "_" + nameCount + fileExtension);
                nameCount++;
            }
            startTask();
        }
    }

    void startTask() {
        new CompressTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back and plus views react; a click on any other view does nothing.
        if (id != R.id.back_iv) {
            if (id == R.id.plus_tv) {
                // Below API 23 the permission is granted at install time, so the picker opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // Request code 3 is not checked when the answer comes back;
                        // onRequestPermissionsResult looks only at the first grant result.
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from an interrupted request, is handled like a denial: a toast is
        // shown and the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity() {
        Intent fileListIntent = new Intent(this, FileExploreSingleActivity.class);
        fileListIntent.putExtra("extension", "pdf");
        // The lower-cased tool name, here "compress", goes to the picker as the "from" extra.
        // Finishing right after means pressing back in the picker does not return to this empty
        // screen.
        fileListIntent.putExtra("from", tool.toLowerCase());
        fileListIntent.putExtra("noMsg", "PDF file not found !!!");
        startActivity(fileListIntent);
        finish();
    }

    /**
     * CompressTask takes no parameters and works on the activity's File fields. It returns "done"
     * or "error" to onPostExecute, which runs on the main thread.
     */
    public class CompressTask extends AsyncTask<Void, Void, String> {

        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the main thread before doInBackground starts. onPostExecute
            // dismisses it whatever the result.
            progressDialog = Utility.loadingDialogShow(CompressPDFActivity.this, getResources().getString(R.string.compressing_file));
        }

        @Override
        protected String doInBackground(Void... params) {
            try (FileInputStream input = new FileInputStream(fileInput.toString());
                 FileOutputStream output = new FileOutputStream(fileOutput.toString())) {
                // PDF pages are numbered from 1, so total is the page count plus one and the loop
                // covers 1 through the page count. Form fields are dropped first, then each
                // page's content is read and set back so the stamper writes it out anew, and then
                // the objects no longer referenced (the old content streams among them) are
                // dropped. Closing the stamper writes the output file, and the reader is closed
                // only after that. Both files are closed on every path.
                PdfReader reader = new PdfReader(input);
                PdfStamper stamper = new PdfStamper(reader, output);
                int total = reader.getNumberOfPages() + 1;
                reader.removeFields();
                for (int i = 1; i < total; i++) {
                    reader.setPageContent(i, reader.getPageContent(i));
                }
                reader.removeUnusedObjects();
                // Full compression must be set before stamper.close(), because close is the call
                // that writes the output.
                stamper.setFullCompression();
                stamper.close();
                reader.close();
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
                // A failed compress leaves no partial file behind.
                fileOutput.delete();
                return "error";
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utility.loadingDialogDismiss(progressDialog);

            // Success needs both the "done" result and an existing file.
            if (fileOutput.exists() && result.equalsIgnoreCase("done")) {

                // The fixed compress colour resource is read in its string form and passed on as
                // the "color" extra.
                String colorStr = getResources().getString(R.color.colorCompress);

                Intent intent = new Intent(CompressPDFActivity.this, DownloadLocalActivity.class);
                intent.putExtra("title", "Compressed PDF");
                intent.putExtra("from", "compress");
                intent.putExtra("color", colorStr);
                intent.putExtra("filePathNew", fileOutput.toString());
                intent.putExtra("filePathOld", fileInput.toString());
                startActivity(intent);
                // Finishing here means back from the result screen skips this one.
                finish();
            }else {
                // On failure the screen stays open, so the user can still pick another file with
                // the plus button.
                Utility.ToastMassage(CompressPDFActivity.this, "Fail  !!!");
            }
        }
    }
}
