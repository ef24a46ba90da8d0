/*
 * On creation, stores in app config whether the device lacks soft navigation keys, and hides the
 * important-prompt block when the platform check passes. On each resume it decides whether to
 * broadcast "broadcast.change.interface" with key 3. It does so when MaApplication.maState is 3.
 * It also does so when the connect model is 7, the Java socket is connected and the projection
 * connection reports connected; otherwise this screen stays. It also provides a static helper that
 * turns a string's UTF-8 bytes into a lowercase hex MD5 digest.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import core.base.app.util.CompatUtils;
import core.base.app.util.DeviceUtils;

import com.lornevan.totalcontrol.R;
import projection.ProjectionServerConnection;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @ProjectName: TotalControl
 * @Description: USB连接成功
 */
public class USBConnectPromptActivity extends BaseActivity{
	public String logTag = "USBConnectPromptActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.ap_usb_connect_prompt_layout);
		
		//看是否有实体键
		boolean androidMenuKey = DeviceUtils.hasSoftKeys(USBConnectPromptActivity.this);
			// Stores the negation, so "hardware_menu" is true when no soft keys were found. commit
			// writes synchronously before logging.
			appConfig.editor.putBoolean("hardware_menu", !androidMenuKey);
			appConfig.editor.commit();
			Log.i(logTag, "Device has hasSoftKeys menu:" +androidMenuKey);
	   
	    boolean isPlatformValid = CompatUtils.isPlatformValid();
	    // The prompt block is only hidden when the platform check passes; otherwise it keeps its
	    // layout visibility.
	    if(isPlatformValid){
	    	LinearLayout importantPromptPart = (LinearLayout)findViewById(R.id.important_prompt);
	    	importantPromptPart.setVisibility(View.GONE);
	    }
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(logTag, "onResume");
		
		int connectModel = appConfig.getConnectModel();
		boolean isJavaSocketConected = appConfig.isJavaSocketConnected();
		Log.i(logTag, "connectModel "+connectModel+", isJavaSocketConected "+isJavaSocketConected);
		
		//当已经连接成功后，进行退回前台操作，直接进入容器页面
		if(MaApplication.maState == 3){
			Log.i(logTag, " onResume=>container");
			Intent intent = new Intent("broadcast.change.interface");
			intent.putExtra("key", 3);
			USBConnectPromptActivity.this.sendBroadcast(intent);
		}else{
			// Outside state 3, both conditions must hold before the projection state is queried.
			// If any check fails, no broadcast is sent and the prompt stays on screen.
			if(connectModel == 7){
				if(isJavaSocketConected){
					ProjectionServerConnection sp = ProjectionServerConnection.getInstance(null);
					boolean isProjectionConected = sp.isProjectionConnected2();
					
					Log.i(logTag, "connectModel "+connectModel+", isJavaSocketConected "+isJavaSocketConected+", isProjectionConected "+isProjectionConected);
					
					if(isProjectionConected){
						Intent intent = new Intent("broadcast.change.interface");
						intent.putExtra("key", 3);
						USBConnectPromptActivity.this.sendBroadcast(intent);
					}
				}
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Each digest byte is masked to 0..255 and written as two lowercase hex digits, with a zero
	 * added in front of single-digit values, so the 16-byte digest becomes 32 characters. For
	 * example, byte 0x0A gives "a" and is padded to "0a", and byte -1 masks to 255 and gives "ff".
	 */
	public static String md5(String logTag, String plainText) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			Log.e(logTag, "NoSuchAlgorithmException caught!");
		} catch (UnsupportedEncodingException e) {
			Log.e(logTag, "", e);
		}
		byte[] secretBytes = md.digest();

		StringBuffer md5code = new StringBuffer();
		for (int i = 0; i < secretBytes.length; i++) {
			String tmp = Integer.toHexString(secretBytes[i] & 0xFF);
			if (tmp.length() == 1) {
				md5code.append("0");
			}
			md5code.append(Integer.toHexString(secretBytes[i] & 0xFF));
		}
		return md5code.toString();
	}
}
