/*
 * Bound-service stub that returns null from onBind, so no client can bind to it, and has no other
 * behavior.
 */
package com.lornevan.totalcontrol.backupInfo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }
}
