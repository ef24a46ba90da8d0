package com.lornevan.totalcontrol.ap.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppClickListener;
import androidx.appcompat.app.AppReceiver;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

public class RespondFinishActivity extends BaseActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.respont_finish_layout);
		
		Button btnClose;
		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new AppClickListener(this, 15));
		
		IntentFilter intentFilter = new IntentFilter("broadcast.action.finish");
		
		finishReceiver = new AppReceiver(this, 12);
		MaApplication.registerReceiverCompat(this, finishReceiver, intentFilter);
	}
	
    public AppReceiver finishReceiver;
	
	@Override
	public final void onPause() {
		super.onPause();
		try { unregisterReceiver(finishReceiver); }
		catch (Throwable thr) {
			Log.e(logTag, "unregisterReceiver():", thr);
		}
		finishReceiver = null;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		if (finishReceiver == null) {
			finishReceiver = new AppReceiver(this, 12);
			MaApplication.registerReceiverCompat(this, finishReceiver, new IntentFilter("broadcast.action.finish"));
		}
	}
}
