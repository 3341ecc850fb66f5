/*
 * Shows the Edit PDF intro screen. After a storage-permission check and a network check, it opens
 * the PDF file picker marked "edit". An interstitial ad starts loading in onCreate. Opening the
 * picker waits three seconds behind a non-cancelable dialog, then starts the picker, shows the
 * interstitial only if it has loaded by then, and finishes this screen.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class EditPDFActivity extends AppCompatActivity implements View.OnClickListener {

    TextView titleTV, descTV;
    ImageView backIV, imageView, selectFileIV;
    LinearLayout titleLinearLayout;
    String baseUrlStr,filePathStr;

    /**
     * Created and set loading in onCreate through showFBInterstitial. displayFBInterstitial and
     * onDestroy both use it, so it must be set before either of them runs.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_operation_pdf);

        // The ads SDK is initialized before the interstitial is created and loaded on the next
        // line.
        AudienceNetworkAds.initialize(this);
        showFBInterstitial();

        // As in ESignPDFActivity, the banner is skipped when ads are removed and stays hidden
        // until it loads.
        if(!PDFManagerApplication.getAdRemoved()) {
            final AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }

        titleLinearLayout = findViewById(R.id.header_title_ll);
        titleLinearLayout.setBackgroundColor(getResources().getColor(R.color.colorEdit));

        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);

        titleTV = findViewById(R.id.title);
        titleTV.setText("Edit PDF");

        imageView = findViewById(R.id.imageview);
        imageView.setImageResource(R.drawable.pdf);

        descTV = findViewById(R.id.desc_tv);
        descTV.setText(getResources().getString(R.string.desc_edit_pdf));

        TextView plusBtn = findViewById(R.id.plus_tv);
        plusBtn.setBackgroundColor(getResources().getColor(R.color.colorEdit));
        plusBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.back_iv:
                finish();
                break;

            case R.id.plus_tv:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
                        openFileListActivity();
                    } else {
                        // Request code 3. The answer goes to onRequestPermissionsResult, which
                        // opens the picker when permission is granted.
                        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 3);
                    }
                } else {
                    openFileListActivity();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // storage permissions
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileListActivity();
        } else {
            Utility.ToastMassage(EditPDFActivity.this, getResources().getString(R.string.permission_storage));
            finish();
        }
    }

    private void openFileListActivity(){
        // Without a network connection only a toast is shown, and the screen stays open.
        if (Utility.isNetworkConnected(getApplicationContext())) {

            final ProgressDialog pd = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            pd.setMessage("Loading Ads");
            pd.setCancelable(false);
            pd.show();

            // The 3000 ms delay gives the interstitial that began loading in onCreate more time
            // before displayFBInterstitial checks it. The dialog cannot be cancelled, so the user
            // cannot act in between.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the timer of 3000ms expires, your method will run on UI thread
                    pd.dismiss();
                    Intent intent = new Intent(EditPDFActivity.this, FileExploreSingleActivity.class);
                    intent.putExtra("extension", "pdf");
                    intent.putExtra("from", "edit");
                    intent.putExtra("noMsg", "PDF file not found !!!");
                    // The picker is started first, then the ad is offered, and only then is this
                    // screen finished.
                    startActivity(intent);

                    displayFBInterstitial();

                    finish();
                }
            }, 3000);

        } else {
            Utility.ToastMassage(EditPDFActivity.this, getString(R.string.no_internet));
        }
    }

    public void showFBInterstitial() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        // Every callback is empty, so a load success or failure is seen only through isAdLoaded()
        // in displayFBInterstitial.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    public void displayFBInterstitial() {
        // If the ad has not loaded, or its load failed, nothing is shown and the flow goes on
        // without it.
        if (interstitialAd.isAdLoaded()) {
            // Show the ad
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial made in onCreate goes with this screen.
        interstitialAd.destroy();
    }
}
