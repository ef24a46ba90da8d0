package com.lornevan.totalcontrol.ap.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.z_2;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

public class RespondFinishActivity extends BaseActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.respont_finish_layout);
		
		Button btnClose;
		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new a_2(this, 15));
		
		IntentFilter intentFilter = new IntentFilter("broadcast.action.finish");
		
		finishReceiver = new z_2(this, 12);
		MaApplication.registerReceiverCompat(this, finishReceiver, intentFilter);
	}
	
    public z_2 finishReceiver;
	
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
			finishReceiver = new z_2(this, 12);
			MaApplication.registerReceiverCompat(this, finishReceiver, new IntentFilter("broadcast.action.finish"));
		}
	}
}
