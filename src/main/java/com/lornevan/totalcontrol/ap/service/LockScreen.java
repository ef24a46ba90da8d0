package com.lornevan.totalcontrol.ap.service;

import android.app.admin.DeviceAdminReceiver;

/** The device-admin component the agent screen registers (policy in res/xml/lock_screen_h.xml). */
public class LockScreen extends DeviceAdminReceiver {
}
