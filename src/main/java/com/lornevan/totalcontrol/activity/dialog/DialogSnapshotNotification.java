package com.lornevan.totalcontrol.activity.dialog;

import com.lornevan.totalcontrol.ap.activity.BaseActivity;

/**
 * Adds no behaviour of its own; everything comes from BaseActivity.
 */
public class DialogSnapshotNotification extends BaseActivity {
}
