/*
 * Broadcast receiver with an empty constructor and an empty onReceive, so any intent delivered to
 * it is ignored.
 */
package com.lornevan.totalcontrol.backupInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    public MmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
