package com.lornevan.totalcontrol.backupInfo;

import android.app.Activity;

import com.lornevan.totalcontrol.root.MaApplication;

import java.util.List;

/**
 * The invisible screen that asks for runtime permissions. Entered for the program start (issue 3)
 * with the members its callers use; the screen itself is issue 7's.
 */
public class PermissionEmptyActivity extends Activity {

    /** Pending permission requests; cleared when a connection succeeds. */
    public static List requestRecords;

    public MaApplication app;

    /** Whether each kind of permission was already asked for in this process. */
    public static boolean storageRequested;
    public static boolean manageFilesRequested;
    public static boolean smsCallContactsRequested;
    public static boolean writeContactsRequested;
    public static boolean backupRequested;
    public static boolean audioRequested;

    public static void recordRequest(int kind, int command) {
        throw new UnsupportedOperationException("permission request records: issue 7");
    }

    public static void requestBackupPermission(MaApplication app) {
        throw new UnsupportedOperationException("backup permission screen: issue 7");
    }

    public static void requestAudioPermission(MaApplication app) {
        throw new UnsupportedOperationException("audio permission screen: issue 7");
    }
}
