package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;

/**
 * Shows the PDF given as ACTION_VIEW data (a plain path or a file:// Uri) a page at a time: MuPDFCore
 * draws the page off the main thread, the slider turns the pages.
 */
public class PdfViewActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    Toolbar toolbar;
    SeekBar mPageSlider;
    TextView mPageNumberView;
    FrameLayout pdfContainer;
    LinearLayout bottomSheet;

    File file;
    MuPDFCore core;
    ImageView pageView;
    int page;
    // Bitmap pixels per PDF unit of the shown page.
    float scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        new PdfViewActivity_ViewBinding(this);
        // A plain path may hold '#', '?' or '%': only a Uri with a scheme is decoded.
        Uri data = getIntent().getData();
        file = new File(data.getScheme() == null ? data.toString() : data.getPath());
        setSupportActionBar(toolbar);
        setTitle(file.getName());
        pageView = new ImageView(this);
        pdfContainer.addView(pageView);
        try {
            core = new MuPDFCore(this, file.getPath());
        } catch (Exception e) {
            Utility.ToastMassage(this, "Cannot open " + file.getName());
            finish();
            return;
        }
        mPageSlider.setMax(core.countPages() - 1);
        mPageSlider.setOnSeekBarChangeListener(this);
        showPage(0);
    }

    void showPage(final int p) {
        page = p;
        mPageNumberView.setText((p + 1) + " / " + core.countPages());
        PointF size = core.getPageSize(p);
        final int w = getResources().getDisplayMetrics().widthPixels;
        final int h = (int) (size.y * w / size.x);
        scale = w / size.x;
        new ThreadPerTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                core.drawPage(bitmap, p, w, h, 0, 0, w, h, new MuPDFCore.Cookie());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later page may have been asked for while this one was drawn.
                        if (p == page) pageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showPage(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
