/*
 * Shows a start screen only until the user accepts it once. If the "pdfmanager" preferences
 * already hold TERMS as true, it goes straight to the main menu. Otherwise the Get Started button
 * stores TERMS as true and then opens the menu; both paths finish this activity.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;

public class StartUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("pdfmanager", MODE_PRIVATE).getBoolean(Constants.TERMS, false)) {
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
            // Returning here skips setContentView for an activity that is already finishing.
            return;
        }
        setContentView(R.layout.activity_start_up);

        LinearLayout btnGetStarted = findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes the flag in the background, so the flag is not held back while
                // the menu opens.
                getSharedPreferences("pdfmanager", MODE_PRIVATE).edit().putBoolean(Constants.TERMS, true).apply();

                startActivity(new Intent(StartUpActivity.this, MainMenuActivity.class));
                finish();
            }
        });
    }
}
