package com.lornevan.totalcontrol.activity.dialog;

import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.DownloadDialogHandler;

import clicks.DownloadClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

import dialogstate.DownloadDialogState;

import downloader.DownloadHelper;

public class DialogDownloadApp extends BaseActivity {

    // 1 while the dialog is in the foreground, 0 otherwise
    public static final int[] stateLock = new int[1];
    public DownloadHelper downloadHelper;
    public TextView contentText;
    public Button cancelButton;
    public Button confirmButton;
    public final String logTag = "DialogDownloadApp";
    public final DownloadDialogHandler uiHandler = new DownloadDialogHandler(this, Looper.getMainLooper(), 9);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array is both the flag and its monitor. It is set to 1 in onCreate and onResume and
        // to 0 in onPause, onStop and onDestroy, so code locking on it sees whether the dialog is
        // showing.
        synchronized (stateLock) {
            stateLock[0] = 1;
        }
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        setContentViewNoTitle(R.layout.dialog_download_app);
        contentText = findViewById(R.id.content);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton = findViewById(R.id.btn_ok);

        // This is null if the intent has no "url" extra. It is passed on as is to the confirm
        // listener.
        String url = getIntent().getStringExtra("url");

        contentText.setText(getString(R.string.download_awu_toast));

        cancelButton.setOnClickListener(new androidx.appcompat.app.AppClickListener(this, 7)
        );

        confirmButton.setOnClickListener(new DownloadClickListener(this, url, 1));
    }

    @Override
    public final void onPause() {
        super.onPause();
        synchronized (stateLock) {
            stateLock[0] = 0;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        synchronized (stateLock) {
            stateLock[0] = 1;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        synchronized (stateLock) {
            stateLock[0] = 0;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the shared state so it keeps no reference to this destroyed activity.
        DownloadDialogState.state = 0;
        DownloadDialogState.activity = null;
        DownloadDialogState.handler = null;

        synchronized (stateLock) {
            stateLock[0] = 0;
        }
    }
}
