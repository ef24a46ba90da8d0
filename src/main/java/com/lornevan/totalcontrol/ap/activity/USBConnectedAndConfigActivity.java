/*
 * Works as a gate. If either "first_login" or "update_login" in "ap_preferences" is true, it opens
 * FunctionIntroduceActivity with flag 9 and finishes itself; both flags count as true when they
 * are absent. Otherwise it shows the USB-connected layout and initialises ConfigHelper. Pressing
 * the menu key opens APMenuActivity with key 22 for a result.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import core.base.app.util.ConfigHelper;

import com.lornevan.totalcontrol.R;

/**
 * @ProjectName: TotalControl
 * @Description: USB连接成功页面
 */
public class USBConnectedAndConfigActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("USBConnectedAndConfigActivity", "==USBConnectedAndConfigActivity onCreat()=");
		SharedPreferences preferences= getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
		boolean first_login = preferences.getBoolean("first_login", true);
		boolean update_login = preferences.getBoolean("update_login", true);
		if(first_login || update_login){//如果是第一次登陆或者更新了版本
			Intent intent=new Intent(USBConnectedAndConfigActivity.this,FunctionIntroduceActivity.class);
			intent.putExtra("flag", 9);
			startActivity(intent);
			finish();
			// The return skips setContentView and ConfigHelper.init, because this activity is
			// already finishing.
			return;
		}
		setContentView(R.layout.ap_usb_connected_layout);
		ConfigHelper.init(this);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Only the first key-down event opens the menu. Auto-repeat events from a held key
			// fall through to the default handling, so only one menu is started.
			if (event.getRepeatCount() == 0){
				Intent intent = new Intent(this, APMenuActivity.class);         
				intent.putExtra("key", 22);
				startActivityForResult(intent,0); 
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
