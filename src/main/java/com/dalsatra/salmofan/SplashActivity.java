/*
 * Startup screen that shows a usage note as soon as it is created. When the user presses OK, it
 * starts MainActivity and finishes itself; no other path leads on from here.
 */
package com.dalsatra.salmofan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {



    /**
     * Finishing after the start removes this screen from the task, so back from MainActivity does
     * not return to it.
     */
    private void openMainActivity(DialogInterface dialog, int which) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showUsageNote() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(this.getString(R.string.attention))
                .setMessage(this.getString(R.string.app_usage_note))
                .setPositiveButton(android.R.string.ok, this::openMainActivity)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUsageNote();
    }
}
