/*
 * Reacts to boot and shutdown broadcasts. On boot it starts the app's services and daemon and
 * posts a notification that opens ContainerActivityGroup. On shutdown it resets a stored
 * notification flag.
 */
package com.lornevan.totalcontrol.activity.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.ServiceHelper;

import app.device.DeviceUtil;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;
import com.lornevan.totalcontrol.ap.service.DaemonService;

public class BroadcastBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BroadcastBootReceiver", intent.getAction());
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            DaemonService.log("BroadcastBootReceiver", "----------Device reboot---------");
            ServiceHelper.startServices(context);
            ServiceHelper.startDaemon(context);

            // 顯示後台服務的通知
            Intent notifyIntent = new Intent(context, ContainerActivityGroup.class);
            // SINGLE_TOP lets a tap on the notification reuse ContainerActivityGroup when it is
            // already on top, instead of stacking another copy.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int notifyId = 12;
            context.getPackageName();
            String name = context.getString(R.string.text_background_service);
            DeviceUtil.showNotification(notifyId, context, name, name, null, notifyIntent);

        }

        /* 儲存系統關機狀態  */
        if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
            DaemonService.log("BroadcastBootReceiver", "----------Device shutdown---------");

            SharedPreferences.Editor editor =  context.getSharedPreferences("ap_preferences",
                    Context.MODE_PRIVATE).edit();

            // After a shutdown, send_notification in ap_preferences holds 0, so the next boot
            // starts with that flag reset.
            editor.putInt("send_notification",0);

            // commit writes synchronously before onReceive returns, so the value is saved even if
            // the process ends right after the shutdown broadcast.
            editor.commit();
        }
    }

}
