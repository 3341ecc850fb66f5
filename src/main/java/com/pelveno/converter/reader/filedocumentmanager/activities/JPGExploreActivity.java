/*
 * Shows the JPG images of one folder, taken from the "filepath" extra, in a grid. onCreate reads
 * the intent extras, hides the button row and starts GetImageListTask. The task shows a loading
 * dialog and passes the folder path, the files list and "jpg" to Utility.loadFileListMulti on a
 * background thread. It then dismisses the dialog and either attaches ImageListAdapter, or shows
 * the "msg" extra and closes if the list is still empty. Tapping a thumbnail opens
 * ImageViewActivity with the tapped position and the same folder path.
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
import com.pelveno.converter.reader.filedocumentmanager.model.MultiFilesModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class JPGExploreActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backIV;

    /**
     * Folder whose images are listed. It is built from the "filepath" extra, and new File(null)
     * throws a NullPointerException, so that extra must be present.
     */
    File file;
    GridView gridView;
    /**
     * GetImageListTask fills this off the main thread, and the adapter reads it only after
     * onPostExecute attaches the adapter.
     */
    ArrayList<MultiFilesModel> files;

    Dialog dialog;
    String extension, noMsg, fromTitle;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, not only on the
        // first start.
        Utility.interstitialAdShow(JPGExploreActivity.this,3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_explore);

        extension = "jpg";
        file = new File(getIntent().getStringExtra("filepath"));
        noMsg = getIntent().getStringExtra("msg");
        fromTitle = getIntent().getStringExtra("fromTitle");

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);

        files = new ArrayList<>();

        LinearLayout buttonsLL = findViewById(R.id.buttons_ll);
        // Hides buttons_ll in the shared activity_image_explore layout, because this screen offers
        // no selection actions.
        buttonsLL.setVisibility(View.GONE);

        // Started last so that gridView and files exist before onPostExecute uses them.
        new GetImageListTask().execute();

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

            // A row is inflated only when the grid has no recycled view to offer. The ViewHolder
            // kept in the tag avoids repeating findViewById calls on reuse.
            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(JPGExploreActivity.this);
                view = layoutInflater.inflate(R.layout.row_images, viewGroup, false);

                viewHolder.imageView = view.findViewById(R.id.imageview);
                viewHolder.filenameFT = view.findViewById(R.id.filename);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.filenameFT.setText(files.get(position).getFile().getName());

            // DiskCacheStrategy.NONE stops Glide from writing to its disk cache, so an image not
            // held in memory is decoded from the file again.
            Glide.with(getApplicationContext()).load(files.get(position).getFile()).
                    apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(viewHolder.imageView);


            // The listener is set again on every bind, because a recycled view would otherwise
            // keep its old position. The position is sent as a String, so the receiver has to
            // parse it.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(JPGExploreActivity.this, ImageViewActivity.class);
                    intent.putExtra("position", String.valueOf(position));
                    intent.putExtra("filepath", file.toString());
                    startActivity(intent);

                }
            });


            return view;
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class GetImageListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = Utility.loadingDialogShow(JPGExploreActivity.this, getResources().getString(R.string.loading_images));

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Utility.loadFileListMulti(file.toString(), files, extension);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            Utility.loadingDialogDismiss(dialog);

            // No matching files means no adapter is set: the user sees noMsg and the screen
            // closes.
            if (files.size() > 0) {
                ImageListAdapter imageListAdapter = new ImageListAdapter();
                gridView.setAdapter(imageListAdapter);
            } else {
                Utility.ToastMassage(JPGExploreActivity.this, noMsg);
                finish();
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
