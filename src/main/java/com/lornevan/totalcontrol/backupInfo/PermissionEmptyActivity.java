package com.lornevan.totalcontrol.backupInfo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.audio.AudioRecorderThread2;
import app.config.WorkerThread;

import com.lornevan.totalcontrol.root.MaApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The invisible screen that asks for runtime permissions. Its extra "permission_request" names the
 * request: 302 record audio, 303 storage, 304 write contacts and call log, 308 read SMS, call log and
 * contacts, 309 the whole backup set, 311 all-files access. Once the backup set is granted it runs
 * the pending backup delete/restore (WorkerThread kind 3); an audio answer wakes the audio server.
 */
public class PermissionEmptyActivity extends Activity {

    /** Pending permission requests as {result, request code}; cleared when a connection succeeds. */
    public static List<int[]> requestRecords;

    public MaApplication app;

    /** Whether each kind of permission was already asked for in this process. */
    public static boolean storageRequested;
    public static boolean manageFilesRequested;
    public static boolean smsCallContactsRequested;
    public static boolean writeContactsRequested;
    public static boolean backupRequested;
    public static boolean audioRequested;

    private int request;

    public static void recordRequest(int result, int request) {
        if (requestRecords == null) {
            requestRecords = new ArrayList<>();
        }
        requestRecords.add(new int[] {result, request});
    }

    public static void requestBackupPermission(MaApplication app) {
        start(app, 309);
    }

    public static void requestAudioPermission(MaApplication app) {
        start(app, 302);
    }

    private static void start(MaApplication app, int request) {
        Intent intent = new Intent(app, PermissionEmptyActivity.class);
        intent.putExtra("permission_request", request);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MaApplication) getApplication();
        request = getIntent().getIntExtra("permission_request", 309);
        String[] wanted;
        switch (request) {
            case 302:
                audioRequested = true;
                wanted = new String[] {Manifest.permission.RECORD_AUDIO};
                break;
            case 303:
                storageRequested = true;
                wanted = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 304:
                writeContactsRequested = true;
                wanted = new String[] {Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG};
                break;
            case 308:
                smsCallContactsRequested = true;
                wanted = new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
                break;
            case 311:
                manageFilesRequested = true;
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
                finish();
                return;
            default:
                backupRequested = true;
                wanted = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS};
                break;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            answered(true);
        } else {
            requestPermissions(missing.toArray(new String[0]), request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        answered(granted);
    }

    private void answered(boolean granted) {
        recordRequest(granted ? 1 : 0, request);
        if (request == 302) {
            synchronized (AudioRecorderThread2.permissionLock) {
                AudioRecorderThread2.permissionLock.notifyAll();
            }
        } else if (granted && request == 309) {
            new WorkerThread(this, 3).start();
        }
        finish();
    }
}
