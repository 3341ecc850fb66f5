/*
 * Shows every JPG found under Constants.PARENT_DIR, newest first, so the user can pick one image
 * for JPGToPDFActivity. GetImages passes the directory, the files list and "jpg" to
 * Utility.loadFileList off the main thread. On the main thread it then sorts by last-modified time
 * and attaches ImageListAdapter, or shows a toast and closes if nothing was found. Tapping a
 * thumbnail starts the converter with that image's path and finishes this screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("StaticFieldLeak")
public class JPGSingleSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;


    Dialog dialog;
    GridView gridView;

    /**
     * Holds plain File objects rather than MultiFilesModel. It is created with the activity, so
     * the task can add to it right after onCreate starts it.
     */
    ArrayList<File> files = new ArrayList<>();

    File file;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        Utility.interstitialAdShow(JPGSingleSelectionActivity.this,3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_explore);

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);
        LinearLayout buttonsLL = findViewById(R.id.buttons_ll);
        // Hides buttons_ll because choosing a single image needs no confirm row.
        buttonsLL.setVisibility(View.GONE);

        new GetImages().execute();

    }

    @SuppressLint("InflateParams")
    private class ImageListAdapter extends BaseAdapter {
        private class ViewHolder {
            ImageView imageView;
            TextView filenameFT;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;

            // A row is inflated only when there is no recycled view; the cached ViewHolder is
            // reused otherwise.
            if (view == null) {
                viewHolder = new ViewHolder();

                LayoutInflater layoutInflater = LayoutInflater.from(JPGSingleSelectionActivity.this);
                view = layoutInflater.inflate(R.layout.row_images, viewGroup, false);

                viewHolder.imageView = view.findViewById(R.id.imageview);
                viewHolder.filenameFT = view.findViewById(R.id.filename);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.filenameFT.setText(files.get(position).getName());

            // DiskCacheStrategy.NONE skips Glide's disk cache, so thumbnails not held in memory
            // are decoded from the file on each bind.
            Glide.with(getApplicationContext()).load(files.get(position)).
                    apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).
                    into(viewHolder.imageView);

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // files.get(position) is read at click time, in the sorted order the grid
                        // shows. finish() drops this picker from the back stack, so pressing back
                        // in the converter does not return here.
                        Intent intent = new Intent(JPGSingleSelectionActivity.this, JPGToPDFActivity.class);
                        intent.putExtra("filepath", files.get(position).toString());
                        startActivity(intent);
                        finish();

                }
            });

            return view;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetImages extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = Utility.loadingDialogShow(JPGSingleSelectionActivity.this, getResources().getString(R.string.loading_images));

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Utility.loadFileList(Constants.PARENT_DIR, files, "jpg");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Any exception from dismissing, sorting or setting the adapter is printed and
            // swallowed, and the screen then stays open without a grid.
            try {

                Utility.loadingDialogDismiss(dialog);

                if (files.size() > 0) {

                    // newest first
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                        }
                    });

                    ImageListAdapter imageListAdapter = new ImageListAdapter();
                    gridView.setAdapter(imageListAdapter);

                } else {
                    // An empty result ends the screen after the toast, so the user never sees an
                    // empty grid.
                    Utility.ToastMassage(JPGSingleSelectionActivity.this, "No images found !!!");
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_iv:
                finish();
                break;
        }
    }
}
