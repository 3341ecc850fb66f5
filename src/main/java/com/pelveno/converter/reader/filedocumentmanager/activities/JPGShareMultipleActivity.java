/*
 * Lets the user tick JPG images in one folder and share them together. GetFileListTask fills files
 * through Utility.loadFileListMulti with the folder path and "jpg", then attaches
 * ImageListMultipleAdapter, whose checkboxes toggle each MultiFilesModel's checked flag. Pressing
 * OK joins the checked paths into filesStr and splits them back into FileProvider content URIs. It
 * then sends one ACTION_SEND_MULTIPLE intent, either through a chooser or straight to the app
 * named in the "package" extra. Cancel and back simply close the screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.model.MultiFilesModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;

public class JPGShareMultipleActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView backIV;

    File file;
    GridView gridView;
    ArrayList<MultiFilesModel> files;
    TextView okFT, cancelFT;

    Dialog dialog;
    String extension, noMsg, fromTitle;

    /**
     * Target app from the "package" extra. An empty string means the user picks one from a
     * chooser. The value is compared with equalsIgnoreCase, so the extra must be present.
     */
    String packageName;
    /**
     * Checked paths joined with "&&&". An empty string stands for "nothing selected" in the OK
     * handler.
     */
    String filesStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_explore);

        extension = "jpg";
        file = new File(getIntent().getStringExtra("filepath"));
        packageName = getIntent().getStringExtra("package");
        noMsg = getIntent().getStringExtra("msg");
        // Fixed text, sent later as EXTRA_SUBJECT of the share intent.
        fromTitle = "PDF To JPG";

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        gridView = findViewById(R.id.grid_view);

        files = new ArrayList<>();

        // onPostExecute is posted to the main thread and can only run after onCreate returns, so
        // okFT and cancelFT are wired before the grid appears.
        new GetFileListTask().execute();

        okFT=findViewById(R.id.ok_ft);
        cancelFT=findViewById(R.id.cancel_ft);
        okFT.setOnClickListener(this);
        cancelFT.setOnClickListener(this);
    }

    @SuppressLint("InflateParams")
    private class ImageListMultipleAdapter extends BaseAdapter {
        private class ViewHolder {
            ImageView imageView;
            TextView filename;
            CheckBox checkBox;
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

            if (view == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(JPGShareMultipleActivity.this);
                view = layoutInflater.inflate(R.layout.row_multi_images, viewGroup, false);

                viewHolder.imageView = view.findViewById(R.id.imageview);
                viewHolder.filename = view.findViewById(R.id.name);
                viewHolder.checkBox = view.findViewById(R.id.checkbox);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Glide.with(getApplicationContext()).load(files.get(position).getFile()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(viewHolder.imageView);
            viewHolder.filename.setText(files.get(position).getFile().getName());

            // Flips the model's flag instead of reading the checkbox. The flag in files, not the
            // view, is the selection that OK reads.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (files.get(position).isChecked()) {
                        files.get(position).setChecked(false);
                    } else {
                        files.get(position).setChecked(true);
                    }
                }
            });

            // Restores the box from the model on each bind, because a recycled row still shows the
            // state of the item it last held. For example, a row reused for position 10 after
            // showing a ticked position 0 is unticked here if item 10 is not checked.
            if (files.get(position).isChecked()) {

                viewHolder.checkBox.setChecked(true);
            } else {

                viewHolder.checkBox.setChecked(false);
            }

            return view;
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = Utility.loadingDialogShow(JPGShareMultipleActivity.this, getResources().getString(R.string.loading_images));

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

            if (files.size() > 0) {
                gridView.setAdapter(new ImageListMultipleAdapter());
            } else {
                Utility.ToastMassage(JPGShareMultipleActivity.this, noMsg);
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

            case R.id.cancel_ft:
                finish();
                break;
            case R.id.ok_ft:
                // The first checked path is stored as is, and each later one is appended after
                // "&&&". For example, ticking a.jpg then b.jpg gives "a.jpg&&&b.jpg".
                for (MultiFilesModel multiFilesModel : files) {

                    if (multiFilesModel.isChecked()) {

                        if (filesStr.equalsIgnoreCase("")) {
                            filesStr = multiFilesModel.getFile().toString();
                        } else {
                            filesStr = filesStr + "&&&" + multiFilesModel.getFile().toString();
                        }
                    }
                }

                // An empty filesStr means no box was ticked, which leads to the toast in the else
                // branch.
                if (!filesStr.equalsIgnoreCase("")) {

                    ArrayList<Uri> imageUris = new ArrayList<>();

                    // split takes a regex, but '&' has no special meaning in one, so this is a
                    // plain split on the literal separator.
                    String[] paths = filesStr.split("&&&");

                    for (String singlePath : paths) {

                        File fileIn = new File(singlePath);
                        // getUriForFile turns each path into a content URI under the configured
                        // authority. It throws IllegalArgumentException for a file outside the
                        // provider's declared paths.
                        Uri imageURI = FileProvider.getUriForFile(getApplicationContext(),
                                getString(R.string.file_provider_authority), fileIn);
                        imageUris.add(imageURI);
                    }

                    // The folder itself is turned into a content URI and sent, as text, as
                    // EXTRA_TEXT next to the image streams.
                    Uri fileUriShare = FileProvider.getUriForFile(getApplicationContext(),
                            getString(R.string.file_provider_authority), file);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intent.setType("image/*");
                    // The read grant lets the receiving app open the content URIs in EXTRA_STREAM
                    // without storage permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_SUBJECT, fromTitle);
                    intent.putExtra(Intent.EXTRA_TEXT, fileUriShare.toString());

                    // With no package, the chooser lists every app that accepts the intent.
                    // Otherwise the intent is pinned to that package, and
                    // ActivityNotFoundException (package missing, or unable to take the intent)
                    // becomes the noMsg toast.
                    if (packageName.equalsIgnoreCase("")) {

                        startActivity(Intent.createChooser(intent, "Share with..."));
                    } else {

                        intent.setPackage(packageName);
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {

                            Utility.ToastMassage(JPGShareMultipleActivity.this,noMsg );
                        }

                    }
                    // The screen closes in both branches, including after a direct launch that
                    // failed.
                    finish();

                } else {
                    Utility.ToastMassage(JPGShareMultipleActivity.this,  "Select atleast one !!!");
                }

                break;
        }
}
}
