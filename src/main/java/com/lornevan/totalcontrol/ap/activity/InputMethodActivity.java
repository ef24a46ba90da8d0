package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import app.model.Packet;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.util.List;

public class InputMethodActivity extends BaseActivity implements View.OnClickListener {
	public ImageView stepOneImage, stepTwoImage;
	public TextView stepOneText, stepTwoText;
	public Button settingsButton, pickerButton, completeButton;
	public LinearLayout stepOneContainer, stepTwoContainer;
	public Bitmap stepOneBitmap, stepTwoBitmap, stepOneDisabledBitmap, stepTwoDisabledBitmap;
	public boolean pickerShown = false;
	public static final int DEFAULT_STATE = 0;
	public d_2 delayHandler = new d_2(this, Looper.getMainLooper(), 12);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.ap_input_method_layout);
		stepOneImage = (ImageView) findViewById(R.id.img_1);
		stepTwoImage = (ImageView) findViewById(R.id.img_2);
		stepOneText = (TextView) findViewById(R.id.text_1);
		stepTwoText = (TextView) findViewById(R.id.text_2);
		settingsButton = (Button) findViewById(R.id.btn_1);
		pickerButton = (Button) findViewById(R.id.btn_2);
		completeButton = (Button) findViewById(R.id.btn_complete);
		stepOneContainer = (LinearLayout) findViewById(R.id.hide_chose_component_1);
		stepTwoContainer = (LinearLayout) findViewById(R.id.hide_chose_component_2);
		settingsButton.setOnClickListener(this);
		pickerButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		stepOneDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step1_dis,null);
		stepOneBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.i_step1,null);
		
		stepTwoDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step2_dis,null);
		stepTwoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.i_step2,null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:
			Intent imeIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			imeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(imeIntent, 2);
			break;
		case R.id.btn_2:
			if (!pickerShown) {
				pickerShown = true;
				delayHandler.sendEmptyMessageDelayed(1, 1000);
			}
			InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imeManager.showInputMethodPicker();
			break;
		case R.id.btn_complete:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public final void onResume() {
		super.onResume();
		refreshState();
	}

    @Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:refreshState();break;
		}
	}

	public final synchronized void refreshState() {
		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		List<InputMethodInfo> methodinfo = m.getEnabledInputMethodList();
		if(methodinfo!=null){
			for (InputMethodInfo i : methodinfo) {
				if (i.getServiceName().contains("Sigma")) {
					String currentInputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
					Log.i(" current input method", " currently inputmethod = "+ currentInputMethod);
					
					if(currentInputMethod!=null && currentInputMethod.indexOf("Sigma")>-1){
						stepOneImage.setImageBitmap(stepOneDisabledBitmap);
						stepOneText.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
						settingsButton.setVisibility(View.GONE);
						stepOneContainer.setVisibility(View.VISIBLE);
						
						stepTwoImage.setImageBitmap(stepTwoDisabledBitmap);
						stepTwoText.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
						pickerButton.setVisibility(View.GONE);
						stepTwoContainer.setVisibility(View.VISIBLE);
						completeButton.setBackgroundResource(R.drawable.v_button);
						completeButton.setEnabled(true);
						MaApplication.sendSocketCommand(new Packet(null, 1154, 0));
					}else{
						stepOneImage.setImageBitmap(stepOneDisabledBitmap);
						stepOneText.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
						settingsButton.setVisibility(View.GONE);
						stepOneContainer.setVisibility(View.VISIBLE);
						
						stepTwoImage.setImageBitmap(stepTwoBitmap);
						stepTwoText.setTextColor(getResources().getColor(R.color.black));
						pickerButton.setVisibility(View.VISIBLE);
						stepTwoContainer.setVisibility(View.GONE);
						pickerButton.setBackgroundResource(R.drawable.v_button);
						pickerButton.setEnabled(true);
						completeButton.setBackgroundResource(R.drawable.v_button_dis);
						completeButton.setEnabled(false);
					}
					return;
				}
			}
		}else{
			stepOneImage.setImageBitmap(stepOneBitmap);
			stepOneText.setTextColor(getResources().getColor(R.color.black));
			settingsButton.setVisibility(View.VISIBLE);
			stepOneContainer.setVisibility(View.GONE);
			settingsButton.setEnabled(true);
			settingsButton.setBackgroundResource(R.drawable.v_button);

			stepTwoImage.setImageBitmap(stepTwoDisabledBitmap);
			stepTwoText.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
			pickerButton.setVisibility(View.VISIBLE);
			stepTwoContainer.setVisibility(View.GONE);
			pickerButton.setEnabled(false);
			pickerButton.setBackgroundResource(R.drawable.v_button_dis);

			completeButton.setBackgroundResource(R.drawable.v_button_dis);
			completeButton.setEnabled(false);
			return;
		}
		
		stepOneImage.setImageBitmap(stepOneBitmap);
		stepOneText.setTextColor(getResources().getColor(R.color.black));
		settingsButton.setVisibility(View.VISIBLE);
		stepOneContainer.setVisibility(View.GONE);
		settingsButton.setEnabled(true);
		settingsButton.setBackgroundResource(R.drawable.v_button);

		stepTwoImage.setImageBitmap(stepTwoDisabledBitmap);
		stepTwoText.setTextColor(getResources().getColor(R.color.text_color_5b5b5b));
		pickerButton.setVisibility(View.VISIBLE);
		stepTwoContainer.setVisibility(View.GONE);
		pickerButton.setEnabled(false);
		pickerButton.setBackgroundResource(R.drawable.v_button_dis);

		completeButton.setBackgroundResource(R.drawable.v_button_dis);
		completeButton.setEnabled(false);
	}


	@Override
	public final void onDestroy() {
		stepOneBitmap.recycle();
		stepOneDisabledBitmap.recycle();
		stepTwoBitmap.recycle();
		stepTwoDisabledBitmap.recycle();
		pickerShown = false;
		delayHandler.removeMessages(1);
		delayHandler = null;
		super.onDestroy();
	}

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("===InputMethodActivity===", " onPause() ");
    }
}
