/*
 * Lists the files under Constants.PARENT_DIR that match the "extension" extra, newest first, each
 * with a checkbox, and sends the paths of two or more checked files to
 * PDFFilesListArrangeActivity. GetFileListTask fills the shared files list in the background, then
 * sorts it and attaches FileListMultipleAdapter. The header checkbox and the row checkboxes both
 * change the checked flags on the same MultiFilesModel objects that the OK button reads. Back and
 * cancel both return to MergePDFActivity. If no file matches, the screen shows noMsg and finishes.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.model.MultiFilesModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileExploreMultiActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    ImageView backIV;
    CheckBox checkBox;
    ListView listView;
    TextView okFT, cancelFT;
    FileListMultipleAdapter adapter;
    String extension;
    ArrayList<MultiFilesModel> files;
    Dialog dialog;
    String noMsg;
    /**
     * Collects the checked paths joined by "&&&". It is reset to empty whenever the selection is
     * rejected, so the next tap rebuilds it without duplicates.
     */
    String filesStr = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first creation.
        Utility.interstitialAdShow(FileExploreMultiActivity.this, 3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore_multi);

        extension = getIntent().getStringExtra("extension");
        noMsg = getIntent().getStringExtra("noMsg");
        // A missing or empty message falls back to a generic text.
        if (noMsg == null || noMsg.equalsIgnoreCase(""))
            noMsg = "File not found !!!";

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        checkBox = findViewById(R.id.checkboxMain);
        checkBox.setOnCheckedChangeListener(this);

        listView = findViewById(R.id.list_view);
        // Filled by the background task and read by the UI only after onPostExecute.
        files = new ArrayList<>();

        okFT = findViewById(R.id.ok_ft);
        cancelFT = findViewById(R.id.cancel_ft);
        okFT.setOnClickListener(this);
        cancelFT.setOnClickListener(this);

        new GetFileListTask().execute();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                Intent i = new Intent(this, MergePDFActivity.class);
                startActivity(i);
                finish();
                break;

            case R.id.ok_ft:
                // Paths are joined in list order, which is newest first. For example, checked
                // files a and b give "a&&&b".
                for (MultiFilesModel fileModel : files) {
                    if (fileModel.isChecked()) {
                        if (filesStr.equalsIgnoreCase(""))
                            filesStr = fileModel.getFile().toString();
                        else
                            filesStr += "&&&" + fileModel.getFile().toString();
                    }
                }

                // The separator is present only when at least two files were checked; a single
                // file or none shows the "Select two files" toast.
                if (filesStr.contains("&&&")) {
                    if (Utility.isNetworkConnected(this)) {
                        Intent intent = new Intent(FileExploreMultiActivity.this, PDFFilesListArrangeActivity.class);
                        intent.putExtra("filepaths", filesStr);
                        startActivity(intent);
                        finish();
                    } else {
                        Utility.ToastMassage(FileExploreMultiActivity.this, getString(R.string.no_internet));
                        filesStr = "";
                    }
                } else {
                    Utility.ToastMassage(FileExploreMultiActivity.this, "Select two files !!!");
                    filesStr = "";
                }
                break;

            case R.id.cancel_ft:
                i = new Intent(this, MergePDFActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Sets every model to the header's state, then redraws so the visible row checkboxes
        // follow.
        if (b) {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).setChecked(true);
            }
        } else {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).setChecked(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = Utility.loadingDialogShow(FileExploreMultiActivity.this, getResources().getString(R.string.loading_file));
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Fills files on a worker thread. The list must not be read by the UI until
            // onPostExecute.
            Utility.loadFileListMulti(Constants.PARENT_DIR, files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Utility.loadingDialogDismiss(dialog);
            if (files.size() > 0) {
                Collections.sort(files, new Comparator<MultiFilesModel>() {
                    @Override
                    public int compare(MultiFilesModel multiFilesModel, MultiFilesModel t1) {
                        // Compares the second file to the first, which sorts by descending
                        // lastModified: a file at 200 comes before one at 100.
                        return ((Long) (t1.getFile().lastModified())).compareTo((multiFilesModel.getFile().lastModified()));
                    }
                });

                adapter = new FileListMultipleAdapter();
                listView.setAdapter(adapter);
            } else {
                Utility.ToastMassage(FileExploreMultiActivity.this, noMsg);
                finish();
            }
        }
    }

    private class FileListMultipleAdapter extends BaseAdapter {

        public int getCount() {
            return files.size();
        }

        /**
         * Returns the position rather than the model; rows read files directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(FileExploreMultiActivity.this);
                view = inflater.inflate(R.layout.row_multi_file, parent, false);
                holder.filename = view.findViewById(R.id.filename);
                holder.checkBox = view.findViewById(R.id.checkbox);
                holder.size = view.findViewById(R.id.filesize);
                holder.modified = view.findViewById(R.id.modified);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.filename.setText(files.get(position).getFile().getName());
            // The listener is set again on every bind because rows are recycled and position
            // changes. It only flips the model's flag for this position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (files.get(position).isChecked())
                        files.get(position).setChecked(false);
                    else
                        files.get(position).setChecked(true);
                }
            });
            // setChecked does not fire the click listener above, so binding a row never flips the
            // model.
            if (files.get(position).isChecked())
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

            holder.size.setText(Utility.getFileSize(files.get(position).getFile()));

            // A label is chosen by comparing day strings in "dd/MMM/yyyy" form. A file changed
            // today at 14:05 shows "Today,  14:05", with two spaces, because both the prefix and
            // the time pattern carry a space. Older files use the full date format.
            SimpleDateFormat formatter = new SimpleDateFormat("dd,MMM yyyy HH:mm");
            SimpleDateFormat simpleformatter = new SimpleDateFormat("dd/MMM/yyyy");
            Date modifiedDate = new Date(files.get(position).getFile().lastModified());
            String currentDateTime = simpleformatter.format(new Date());
            Date currentDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            // Yesterday is found by moving the current time back one calendar day.
            cal.add(Calendar.DATE, -1);
            String yesterdatDate = simpleformatter.format(cal.getTime());
            String fileDate = simpleformatter.format(modifiedDate);
            SimpleDateFormat simpletime = new SimpleDateFormat(" HH:mm");
            String time = "";
            String finalDateTime = "";
            if (currentDateTime.equalsIgnoreCase(fileDate)) {
                time = simpletime.format(modifiedDate);
                finalDateTime = "Today, " + time;
            } else if (yesterdatDate.equalsIgnoreCase(fileDate)) {
                time = simpletime.format(modifiedDate);
                finalDateTime = "Yesterday, " + time;
            } else {
                finalDateTime = formatter.format(modifiedDate);
            }
            holder.modified.setText(finalDateTime);
            return view;
        }

        private class ViewHolder {
            TextView filename;
            CheckBox checkBox;
            TextView size;
            TextView modified;
        }
    }
}
