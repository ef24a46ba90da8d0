package com.lornevan.totalcontrol.ap.activity;

import app.util.LogHelper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppReceiver;
import androidx.appcompat.widget.AppTextWatcher;

import app.config.RuntimeConfig;
import app.device.DeviceUtil;
import app.device.PhoneUtils;
import app.ui.SettingClickListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;

public class SettingActivity extends BaseActivity {
    public SharedPreferences preferences;
	public static final int DEFAULT_STATE = 0;
	public LinearLayout backButton,passwordInputPart;
	public LinearLayout accessibilityButton, aboutButton;
	public EditText passwordInput;
	public TextView passwordPrompt, notificationStatusText,accessibilityNoteText;
	public ImageView notifySwitch, passwordSwitch, showPasswordToggle;
	public boolean textWatcherAdded = DEFAULT_STATE==1;
	public AppReceiver refreshReceiver;
	public final AppTextWatcher passwordWatcher = new AppTextWatcher(this, 2);
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.setting);
		preferences=((MaApplication) getApplication()).prefs;
		backButton=(LinearLayout)findViewById(R.id.back);
		passwordInputPart=(LinearLayout)findViewById(R.id.password_input_part);
		notifySwitch=(ImageView)findViewById(R.id.btn_security_notify);
		passwordSwitch=(ImageView)findViewById(R.id.btn_security_password);
		aboutButton=(LinearLayout)findViewById(R.id.about);
		passwordInput=(EditText)findViewById(R.id.pass_input);	
		passwordPrompt=(TextView)findViewById(R.id.password_prompt);
		showPasswordToggle=(ImageView)findViewById(R.id.radio_show_pass);
		accessibilityButton=(LinearLayout)findViewById(R.id.btn_accessibility);
		notificationStatusText=(TextView)findViewById(R.id.notification_enable_status);
		accessibilityNoteText=(TextView)findViewById(R.id.accessibility_note);
		if(preferences.getInt("notify_confirm",1)==1){
			notifySwitch.setImageResource(R.drawable.turn_on);
		}else{notifySwitch.setImageResource(R.drawable.turn_off);}
		if(preferences.getInt("check_password",0)==1){
			passwordSwitch.setImageResource(R.drawable.turn_on);
		}else{passwordSwitch.setImageResource(R.drawable.turn_off);}
		if(preferences.getInt("notify_confirm",1)==1 &&
				preferences.getInt("check_password",0)==0){
			notifySwitch.setClickable(false);
		}else if( preferences.getInt("notify_confirm",0)!=0 &&
				preferences.getInt("check_password",0)!=0){
			passwordSwitch.setClickable(false);
		}
		backButton.setOnClickListener(new SettingClickListener(this,0));
        notifySwitch.setOnClickListener(new SettingClickListener(this,1));
		passwordSwitch.setOnClickListener(new SettingClickListener(this,2));
		showPasswordToggle.setOnClickListener(new SettingClickListener(this,3));
		accessibilityButton.setOnClickListener(new SettingClickListener(this,4));
        aboutButton.setOnClickListener(new SettingClickListener(this,5));
		refreshReceiver=new AppReceiver(this, 13);
		IntentFilter intentFilter = new IntentFilter("broadcast.action.refresh.interface");
	 	intentFilter.addAction("broadcast.action.refresh.password");
	    intentFilter.addAction("broadcast.action.refresh.password2");
        intentFilter.addAction("broadcast.action.refresh.calibration");	
	    MaApplication.registerReceiverCompat(this, refreshReceiver, intentFilter);
	}
	
	@Override public final void onActivityResult(int req, int res, Intent arg) { }
	
	@Override
	public final void onDestroy() {
		if (refreshReceiver != null) {
			try {unregisterReceiver(refreshReceiver);}
			catch (Exception thr) {
				Log.e("SettingActivity", "unregisterReceiver():", thr);
			}
			refreshReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		checkDefaultPassword();
		Log.i("SettingActivity", "onPause()");
		super.onPause();
	}

	// Fills in and saves a default password when the input is empty
	public final void checkDefaultPassword() {
		String password = passwordInput.getText().toString();
		if (password.isEmpty()) {
			getBaseContext();
			String defaultPassword = DeviceUtil.loadSerialNumber();
			if (defaultPassword.length() > 6) {
				defaultPassword = defaultPassword.substring(0, 6);
			}
			LogHelper.v("default pass: ", "******", "SettingActivity");
			passwordInput.setText(defaultPassword);
			passwordInput.setSelection(defaultPassword.length());
			
			// save password
			String encryptPassword;
			try{
				byte[] bytes = defaultPassword.getBytes("UTF-8");
				encryptPassword = DeviceUtil.toHex(DeviceUtil.encryptAes(bytes, DeviceUtil.keyBytes));
			} catch (Exception e){ 
				Log.e("SettingActivity", "encrypt:", e);
				return;
			}
		    PhoneUtils.saveProperty("SettingActivity", RuntimeConfig.confPath, "CIPHERTEXT", encryptPassword);
			PhoneUtils.saveProperty("SettingActivity", "/data/local/tmp/tc/ma.conf", "CIPHERTEXT", 
					encryptPassword );
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("original_password", defaultPassword);
			editor.apply();	
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		((MaApplication) getApplication()).loadChangedPassword();
		if(preferences.getInt("check_password",0)==1){
			passwordInputPart.setVisibility(View.VISIBLE);
			passwordSwitch.setImageResource(R.drawable.turn_on);
			int passwordVisibility = preferences.getInt("show_password", 0);
			if(passwordVisibility == 0){
				showPasswordToggle.setImageResource(R.drawable.pwd_show);
				passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else{
				showPasswordToggle.setImageResource(R.drawable.pwd_hide);
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		}else{
			passwordInputPart.setVisibility(View.GONE);
			passwordSwitch.setImageResource(R.drawable.turn_off);
		}
		String originalPwd = preferences.getString("original_password", "").trim();
		passwordInput.setText(originalPwd);
		if(!originalPwd.equals("")){
			passwordInput.setSelection(originalPwd.length());
			passwordPrompt.setVisibility(View.GONE);
		}else if(preferences.getInt("check_password",0)==1){
			passwordPrompt.setVisibility(View.VISIBLE);
		}
		if (isNotificationListenerEnabled(getApplicationContext())) {
			notificationStatusText.setText(R.string.on);
			accessibilityNoteText.setVisibility(View.VISIBLE);
		}
		else {
			notificationStatusText.setText(R.string.off);
			accessibilityNoteText.setVisibility(View.GONE);
		}
		checkDefaultPassword();
		
		if (!textWatcherAdded) {
			textWatcherAdded = true;
			passwordInput.addTextChangedListener(passwordWatcher);
		}
	}

	public static boolean isNotificationListenerEnabled(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		String enabledNotificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners");
			return enabledNotificationListeners != null && enabledNotificationListeners.contains("com.lornevan.totalcontrol.ap.service.TCNotificationListenerService");
	}

	
	public static void setSecurityState(SettingActivity that, boolean pwd) {
		SharedPreferences.Editor editor = that.preferences.edit();
		if (pwd) {
			that.notifySwitch.setImageResource(R.drawable.turn_on);
			editor.putInt("notify_confirm", 1);
			that.passwordSwitch.setImageResource(R.drawable.turn_off);
			editor.putInt("check_password", 0);
			that.passwordInputPart.setVisibility(LinearLayout.GONE);
		} else {
			that.notifySwitch.setImageResource(R.drawable.turn_off);
			editor.putInt("notify_confirm", 0);
			that.passwordSwitch.setImageResource(R.drawable.turn_on);
			editor.putInt("check_password", 1);
			that.passwordInputPart.setVisibility(LinearLayout.VISIBLE);
		}
		editor.apply();
	}
	
	public static boolean savePassword(Context context, String logTag, String password) {
		String encryptedPassword;
		try {
			byte[] bytes = password.getBytes("UTF-8");
			encryptedPassword = DeviceUtil.toHex(DeviceUtil.encryptAes(bytes, DeviceUtil.keyBytes));
		} catch (Exception e) {
			Log.e(logTag, "encrypt:", e);
			return false;
		}
		if (RuntimeConfig.debugEnabled) { Log.i(logTag, "password encrypted."); }
		
		// save password
		PhoneUtils.saveProperty(logTag, RuntimeConfig.confPath, "CIPHERTEXT", encryptedPassword);
		PhoneUtils.saveProperty(logTag, "/data/local/tmp/tc/ma.conf", "CIPHERTEXT", encryptedPassword);
		
		SharedPreferences.Editor editor = context.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).edit();
		editor.putString("original_password", password);
		editor.apply();
		BroadcastStatic.sendToOwnPackage(context, new Intent("broadcast.action.refresh.password2"));
		return true;
	}
	
	public static void setTouchMode(int touchMode) {
		String confPath = RuntimeConfig.confPath;
		if (!new File(confPath).exists()) {
			Log.e("APKProtocolTransmit", RuntimeConfig.confPath + " not exists !");
			return;
		}
		PhoneUtils.saveProperty("APKProtocolTransmit", confPath, "TOUCHMODE", ""+touchMode);
		if (new File(RuntimeConfig.path("/data/local/tmp/tc/ma.conf")).exists()) {
			PhoneUtils.saveProperty("APKProtocolTransmit", "/data/local/tmp/tc/ma.conf", "TOUCHMODE", ""+touchMode);
		}
	}
}
