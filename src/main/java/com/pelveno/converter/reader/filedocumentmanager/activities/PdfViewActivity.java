package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PdfViewActivity extends AppCompatActivity {
    Toolbar toolbar;
    SeekBar mPageSlider;
    TextView mPageNumberView;
    FrameLayout pdfContainer;
    LinearLayout bottomSheet;
}
