package com.lornevan.totalcontrol.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.lornevan.totalcontrol.root.MaApplication;

/**
 * Asks the user for screen-capture consent and hands the result to ServiceProjection with the
 * request code it was started with (extra "requestCode", 1 to 3). A refusal only ends the wait.
 */
public class ProjectionConsentActivity extends Activity {

    public static void request(Context context, int requestCode) {
        Intent intent = new Intent(context, ProjectionConsentActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MaApplication) getApplication()).updateChecked = true;
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), getIntent().getIntExtra("requestCode", 2));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Intent service = new Intent(this, ServiceProjection.class);
            service.putExtra("requestCode", requestCode);
            service.putExtra("resultCode", resultCode);
            service.putExtra("data", data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } else {
            ((MaApplication) getApplication()).updateChecked = false;
        }
        finish();
    }
}
