package com.lornevan.totalcontrol.ap.activity;


import app.net.MessageTask;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppClickListener;
import androidx.appcompat.app.d_2;
import androidx.appcompat.app.AppReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;


/**
 * Waiting screen. The state shown comes from the "wait_code" extra, which is read once on each
 * resume.
 */
public class ConnectionWaitActivity extends BaseActivity{
	public Bitmap readyBitmap;
	public AppReceiver statusReceiver;
	public boolean skipToMain = false;
	public ImageView statusImage;
	public TextView titleView;
	public TextView describeView;
	/**
	 * True only between onResume and onPause or onDestroy.
	 */
	public static boolean isForeground;
	public d_2 handler;
	public RequestManager glideManager;

	public static void startErrorActivity(ConnectionWaitActivity context,int code) {
		Intent intent = new Intent(context.getApplicationContext(), TCPConnectionErrorActivity.class);
		// SINGLE_TOP reuses the error screen if it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("error_code", code);
		context.startActivity(intent);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewNoTitle(R.layout.connection_wait_layout);
		handler = new d_2(this, Looper.getMainLooper(), 10);
		statusImage = (ImageView)findViewById(R.id.img);
		titleView = (TextView)findViewById(R.id.txt_connect_title);
		describeView = (TextView)findViewById(R.id.txt_connect_describe);
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new AppClickListener(this, 11));
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		isForeground =false;
		if (readyBitmap != null && !readyBitmap.isRecycled())
			readyBitmap.recycle();

		// When an image was loaded through glideManager, it is handed back there. Only otherwise
		// is the drawable's bitmap recycled directly.
		if (glideManager != null){
			glideManager.clear(statusImage);
		}else if (statusImage != null) {
			BitmapDrawable drawable = (BitmapDrawable)statusImage.getDrawable();
			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}
	
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Logs the previous intent's code. setIntent makes the new extras visible to onResume,
			// which runs after onNewIntent.
			int code = getIntent().getIntExtra("wait_code", 0);
			Log.i("ConnectionWaitActivity", "onNewIntent KEY_WAIT_CODE: " + code);
			setIntent(intent);
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		isForeground = false;
		try {
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			Log.e("ConnectionWaitActivity", "unregisterReceiver()", e);
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// When skipToMain is set, no receiver is registered, so the unregister in onPause fails
		// and is caught.
		if (skipToMain) {
			openMainActivity();
			finish();
			return;
		}
		
		isForeground = true;
		statusReceiver = new AppReceiver(this, 7);
		IntentFilter filter = new IntentFilter("BROADCAST_WAIT_SKIP_TO_MAIN_ACTIVITY");
		filter.addAction("BROADCAST_FINISH_ACTIVITY");
		filter.addAction("BROADCAST_UPDATE_STATUS");
		MaApplication.registerReceiverCompat(this, statusReceiver, filter);
		
		Intent intent = getIntent();
		int code = intent.getIntExtra("wait_code", 0);
		Log.i("ConnectionWaitActivity", "KEY_WAIT_CODE " + code);
		// Resets the code to 0 so a later resume does not replay it. Code 0 falls to the default
		// branch and changes nothing.
		intent.putExtra("wait_code", 0);
		setIntent(intent);

		handleWaitCode(code);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the main screen instead of the previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openMainActivity();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void openMainActivity() {
		Intent intent = new Intent(getApplicationContext(), ContainerActivityGroup.class);
		// REORDER_TO_FRONT brings an existing ContainerActivityGroup forward instead of stacking a
		// new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * 1 shows the waiting animation, 2 shows the ready image, and 3 handles a scan result or
	 * checks the connection state. Other codes leave the screen as it is.
	 */
	public final void handleWaitCode(int code) {
		switch (code) {
		case 1:
			RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			if (glideManager == null)
				glideManager = Glide.with(getApplicationContext());
			glideManager.load(R.drawable.waiting).apply(options).into(statusImage);
			titleView.setText(R.string.waiting_connect);
			describeView.setVisibility(View.GONE);
			break;
		case 2:
			if (readyBitmap == null)
				readyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ready_connect);
			statusImage.setImageBitmap(readyBitmap);
			titleView.setText(R.string.ready_connect_title);
			describeView.setText(R.string.ready_connect_describe);
			describeView.setVisibility(View.VISIBLE);
			break;
		case 3:
			String scanResult = getIntent().getStringExtra("SCAN_RESULT");
			// Scan text containing "http" but not "ATS" is opened in a browser, and this screen
			// closes whether or not that worked.
			if (scanResult != null && scanResult.contains("http") && !scanResult.contains("ATS")) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri uri = Uri.parse(scanResult);
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setData(uri);
					startActivity(intent);
				} catch (Exception e) {
					Log.e("ConnectionWaitActivity", scanResult, e);
					Handler h = new Handler(Looper.getMainLooper());
					// On failure, the scan text goes to MessageTask on the main looper.
					h.post(new MessageTask(this, 22, scanResult));
				}
				finish();
				return;
			}
			int maStatus = MaApplication.socketModeLock.state;
			int serverStatus = MaApplication.listenerModeLock.state;
			int currentModel = app.getConnectedMode();
			Log.i("ConnectionWaitActivity", "MA status: " + maStatus + ", Mobile Server status " + serverStatus
					+ ", currently connect model " + currentModel);
			// Either side at status 3 with model 1 or 7 goes straight to the main screen. Status 2
			// with the same models shows the ready image. Every other combination falls through to
			// waiting.
			if (maStatus == 3 || serverStatus == 3) {
				if (currentModel == 1 || currentModel == 7){
					openMainActivity();
					finish();
					return;
				}
			} else if (maStatus == 2 || serverStatus == 2) {
				if (currentModel == 1 || currentModel == 7){
					if (readyBitmap == null)
						readyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ready_connect);
					statusImage.setImageBitmap(readyBitmap);
					titleView.setText(R.string.ready_connect_title);
					describeView.setText(R.string.ready_connect_describe);
					describeView.setVisibility(View.VISIBLE);
					// This break skips the waiting animation and the handler message below.
					break;
				}
			}
			RequestOptions options0 = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			if (glideManager == null)
				glideManager = Glide.with(getApplicationContext());
			glideManager.load(R.drawable.waiting).apply(options0).into(statusImage);
			titleView.setText(R.string.waiting_connect);
			describeView.setVisibility(View.GONE);
			// Message 1 is sent only on this fallback of code 3, never for code 1.
			handler.sendEmptyMessage(1);
			break;
		default:
			break;
		}
	}
}
