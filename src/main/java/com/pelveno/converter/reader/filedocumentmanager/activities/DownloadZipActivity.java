package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.support.v7.app.AppCompatActivity;

public class DownloadZipActivity extends AppCompatActivity {
}
