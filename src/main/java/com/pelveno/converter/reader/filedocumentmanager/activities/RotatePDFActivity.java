/*
 * Inherits the screen and sets its look in an instance initializer. startTask asks for an angle
 * and runs RotateTask. The task adds the angle to each page's /Rotate in the output copy. On
 * success it opens DownloadLocalActivity with the output path and the angle, then closes this
 * screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.FileOutputStream;

/**
 * Turns every page of the PDF in the "filepath" extra to the right by a chosen angle, into
 * Constants.MY_DIR/Rotate_<name>. The screen, picker and naming are CompressPDFActivity's.
 */
public class RotatePDFActivity extends CompressPDFActivity {

    /**
     * The labels shown in the picker are also parsed as degrees in doInBackground.
     */
    static final String[] ANGLES = {"90", "180", "270"};
    String angle;

    {
        // Runs at construction, before any lifecycle method of the base class reads these fields.
        tool = "Rotate";
        color = R.color.colorRotate;
        picture = R.drawable.rotate;
        desc = R.string.desc_rotate_pdf;
    }

    @Override
    void startTask() {
        new AlertDialog.Builder(this).setTitle("Rotate pages to right by").setItems(ANGLES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index picks the label, so angle always holds one of the three values.
                angle = ANGLES[which];
                new RotateTask().execute();
            }
        }).show();
    }

    public class RotateTask extends AsyncTask<Void, Void, Boolean> {

        Dialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = Utility.loadingDialogShow(RotatePDFActivity.this, getResources().getString(R.string.rotating_file));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                PdfReader reader = new PdfReader(fileInput.toString());
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(fileOutput));
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    // Adds to the existing rotation, kept within 0 to 359. Example: 270 + 180 =
                    // 450, and 450 % 360 = 90.
                    int turned = (reader.getPageRotation(i) + Integer.parseInt(angle)) % 360;
                    // Changed on the reader's page dictionary before the stamper closes, so the
                    // stamper writes the changed pages.
                    reader.getPageN(i).put(PdfName.ROTATE, new PdfNumber(turned));
                }
                // The stamper is closed first to finish the output file, then the reader.
                stamper.close();
                reader.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            Utility.loadingDialogDismiss(progressDialog);
            if (done) {
                Intent intent = new Intent(RotatePDFActivity.this, DownloadLocalActivity.class);
                intent.putExtra("title", "Rotated PDF");
                intent.putExtra("from", "rotate");
                intent.putExtra("color", getResources().getString(color));
                intent.putExtra("filePathNew", fileOutput.toString());
                intent.putExtra("angle", angle);
                // The next screen gets the new file's path and the angle; finish removes this one
                // from the back stack.
                startActivity(intent);
                finish();
            } else {
                // On failure the screen stays open, and only a toast is shown.
                Utility.ToastMassage(RotatePDFActivity.this, "Fail  !!!");
            }
        }
    }
}
