/*
 * Single-select picker: GetFileListTask collects files under Constants.PARENT_DIR that match the
 * "extension" extra on a worker thread, then hands them, together with the "from" extra, to
 * FileListSingleAdapter. If none match, it shows noMsg and finishes. The back button simply
 * finishes the screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.adapter.FileListSingleAdapter;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class FileExploreSingleActivity extends AppCompatActivity implements View.OnClickListener {
    ArrayList<File> files;
    String extension, noMsg, fromStr;
    ListView listView;
    Dialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore_single);

        extension = getIntent().getStringExtra("extension");
        noMsg = getIntent().getStringExtra("noMsg");
        fromStr = getIntent().getStringExtra("from");
        // A missing or empty message falls back to a generic text.
        if (noMsg == null || noMsg.equalsIgnoreCase(""))
            noMsg = "File not found !!!";

        ImageView backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        listView = findViewById(R.id.list_view);
        files = new ArrayList<>();

        // Shown once when the screen is created, unlike the multi-file picker, which shows it on
        // every resume.
        Utility.interstitialAdShow(FileExploreSingleActivity.this, 3);

        new GetFileListTask().execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }


    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Utility.loadingDialogShow(FileExploreSingleActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Fills files off the main thread. The list is handed to the adapter only in
            // onPostExecute.
            Utility.loadFileList(Constants.PARENT_DIR, files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Utility.loadingDialogDismiss(dialog);
            if (files.size() > 0) {
                // fromStr goes to the adapter unchanged; what a tap on a row does is decided
                // there.
                FileListSingleAdapter adapter = new FileListSingleAdapter(FileExploreSingleActivity.this, files, fromStr);
                listView.setAdapter(adapter);
            } else {
                Utility.ToastMassage(FileExploreSingleActivity.this, noMsg);
                finish();
            }
        }
    }
}
