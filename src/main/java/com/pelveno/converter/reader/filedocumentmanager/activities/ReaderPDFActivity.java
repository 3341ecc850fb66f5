/*
 * onCreate sets the title and back button, then starts a task. The task shows a dialog, collects
 * the PDFs under PARENT_DIR and renders their thumbnails in the background. Back on the main
 * thread it closes the screen if nothing was found, or fills the list with rows that show the
 * thumbnails and open the tapped file.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.adapter.FileListSingleAdapter;
import com.pelveno.converter.reader.filedocumentmanager.pdf.PDFBookData;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Reader: lists the PDFs in storage, newest first, each with its first page as thumbnail, and
 * opens the tapped one in PdfViewActivity.
 */
public class ReaderPDFActivity extends AppCompatActivity {
    /**
     * Filled on the background thread and read by the adapter only after onPostExecute. A file
     * with no entry in thumbs keeps the default icon.
     */
    final ArrayList<File> files = new ArrayList<>();
    final HashMap<File, Bitmap> thumbs = new HashMap<>();
    ListView listView;
    /**
     * Shared by onPreExecute and onPostExecute, which show and dismiss it.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore_single);
        ((TextView) findViewById(R.id.title)).setText(R.string.tool_reader);
        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = findViewById(R.id.list_view);
        new GetFileListTask().execute();
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            dialog = Utility.loadingDialogShow(ReaderPDFActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Utility.loadFileList(Constants.PARENT_DIR, files, "pdf");
            // 40 dp in pixels; at density 2.0 each thumbnail is 80 x 80.
            int size = (int) (40 * getResources().getDisplayMetrics().density);
            for (File file : files) {
                try {
                    thumbs.put(file, new PDFBookData(file.getPath()).getThumbnail(size, size));
                } catch (Exception e) {
                    // An unreadable PDF keeps the plain pdf icon.
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utility.loadingDialogDismiss(dialog);
            // With no PDFs, the screen shows a toast and closes instead of an empty list.
            if (files.isEmpty()) {
                Utility.ToastMassage(ReaderPDFActivity.this, "PDF file not found !!!");
                finish();
                return;
            }
            // The adapter sorts files newest first and fills the rows; the thumbnail and the tap are the Reader's.
            listView.setAdapter(new FileListSingleAdapter(ReaderPDFActivity.this, files, "reader") {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    // Reads by position from files, so it follows whatever order the adapter put
                    // them in.
                    if (thumbs.get(files.get(position)) != null)
                        ((ImageView) row.findViewById(R.id.file_icon)).setImageBitmap(thumbs.get(files.get(position)));
                    // Set on every getView, so a reused row opens the file at its new position.
                    row.findViewById(R.id.row_file_rl).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ReaderPDFActivity.this, PdfViewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.fromFile(files.get(position)));
                            startActivity(intent);
                        }
                    });
                    return row;
                }
            });
        }
    }
}
