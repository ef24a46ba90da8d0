package com.lornevan.totalcontrol.ap.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppClickListener;
import androidx.appcompat.app.AppReceiver;

import app.callbacks.ProtocolHandler;
import app.device.DeviceUtil;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

@SuppressWarnings("deprecation")
public class LocationActivity extends BaseActivity {
	public AppReceiver finishReceiver;
	public final String tag;
	public static boolean isForeground;

	public LocationActivity() {
		tag = "LocationActivity";
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate()");
		LinearLayout outLayout = new LinearLayout(this.getApplicationContext());
		outLayout.setBackgroundColor(0);
		outLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		outLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		String str=DeviceUtil.getScreenSizeText(getApplicationContext());
		LayoutParams lp;
		if(str.equals("0:0")){
			lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else{
			String[] num=str.split(":");
			int a=Integer.valueOf(num[0]);
			int b=Integer.valueOf(num[1]);
			if(a<b){
				lp=new LayoutParams(a-a/10,a-a/10);
			}
			else{
				lp=new LayoutParams(b-b/10,b-b/10);
			}
		}
		TextView innerTextView = new TextView(this);
		innerTextView.setBackgroundResource(R.color.white);
		innerTextView.setTextColor(getResources().getColor(R.color.red2));
		innerTextView.setTextSize(100);
		int searchHotkey = app.prefs.getInt("key:hotkey_value", -1);
		Log.i(tag, "hot bumber:" + searchHotkey);
		ProtocolHandler pHandler=ProtocolHandler.getInstance(app, app);
		String number=null;
		if(searchHotkey>200){
			number=""+(searchHotkey-200);
		}else if(searchHotkey>48&&searchHotkey<=57){
			number=""+(searchHotkey-48);
		}else if(searchHotkey==58){
			number=""+0;
		}else if(searchHotkey<65||searchHotkey>90){
			number=""+searchHotkey;
		}else{
			// ASCII codes of the letters a to z
			switch (searchHotkey) {
				case 65:
					number = "a";
					break;
				case 66:
					number = "b";
					break;
				case 67:
					number = "c";
					break;
				case 68:
					number = "d";
					break;
				case 69:
					number = "e";
					break;
				case 70:
					number = "f";
					break;
				case 71:
					number = "g";
					break;
				case 72:
					number = "h";
					break;
				case 73:
					number = "i";
					break;
				case 74:
					number = "j";
					break;
				case 75:
					number = "k";
					break;
				case 76:
					number = "l";
					break;
				case 77:
					number = "m";
					break;
				case 78:
					number = "n";
					break;
				case 79:
					number = "o";
					break;
				case 80:
					number = "p";
					break;
				case 81:
					number = "q";
					break;
				case 82:
					number = "r";
					break;
				case 83:
					number = "s";
					break;
				case 84:
					number = "t";
					break;
				case 85:
					number = "u";
					break;
				case 86:
					number = "v";
					break;
				case 87:
					number = "w";
					break;
				case 88:
					number = "x";
					break;
				case 89:
					number = "y";
					break;
				case 90:
					number = "z";
					break;
			}
		}
        innerTextView.setText(number);
		innerTextView.setLayoutParams(lp);
		innerTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		outLayout.addView(innerTextView);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(524288);
		setContentView(outLayout);
		outLayout.setOnClickListener(new AppClickListener(this, 13));
		finishReceiver = new AppReceiver(this, 10);
		IntentFilter intentFilter = new IntentFilter("broadcast.action.finish");
		MaApplication.registerReceiverCompat(this, finishReceiver, intentFilter);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Log.i(tag, "onResume()");
		isForeground = true;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		Log.i(tag, "onPause()");
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		Log.i(tag, "onStop()");
		this.finish();
	}
	
	@Override
	public final void finish() {
		super.finish();
		isForeground = false;
		try {if (finishReceiver != null) unregisterReceiver(finishReceiver);}
		catch (Exception ex) { Log.e(tag, "unregisterReceiver(broadcastService)", ex); }
		finishReceiver = null;
	}
}
