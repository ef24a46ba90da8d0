/*
 * Bound service that hands every binding client the same IMEStub binder, created once per service
 * instance.
 */
package com.lornevan.totalcontrol.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SigmaInputIMEAIDLService extends Service{
	
	IMEInterface binder = new IMEStub(this);

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SigmaIME", "onBind");
        return binder;
    }

}
