package com.lornevan.totalcontrol.viewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.appcompat.widget.AppTextWatcher;
import androidx.recyclerview.widget.FloatMenuSize;

import app.ui.clicklisteners.MultiActionClickListener;

import com.bumptech.glide.manager.MenuAutoHideTask;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;
import com.lornevan.totalcontrol.ap.activity.ContainerActivityGroup;

import viewer.socket.ConnectionManager;
import viewer.socket.ControlSocketServer;

import app.viewer.input.ActivityCallback;
import app.viewer.input.DrawableSlot;
import app.viewer.input.KeyInputListener;
import app.viewer.input.TouchInputListener;

import floatball.FloatConfig;

import floatmenu.ActionHost;
import floatmenu.FloatAnchorView;
import floatmenu.FloatController;
import floatmenu.FloatMenuView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.viewer.listener.ClickCallback;
import app.viewer.listener.MessageCallback;
import app.viewer.listener.RenderListener;

import app.model.Packet;

import app.camera.util.DisplayUtil;

/**
 * Shows the remote screen by decoding a video/avc stream onto a SurfaceView, with a text input bar
 * and a floating menu. The control server's listeners point here only between onResume and
 * onPause.
 */
public class RenderSurfaceActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener, MessageCallback, ClickCallback, RenderListener, ActivityCallback {

	public SurfaceView surfaceView;
	public LinearLayout inputLayout;
	public TextView recordJsView;
	public EditText hiddenEdit;
	public EditText textEdit;
	public Button sendButton;
	public Button switchInputButton;
	public Button closeButton;

	public int screenWidth;
	public int screenHeight;
	public int surfaceWidth;
	public int surfaceHeight;
	public Surface surface;
	public int picWidth;
	public int picHeight;
	/**
	 * Upper bound for the decoder format size. While both stay 0, any positive picture size takes
	 * the rate-size branch in createDecoder.
	 */
	public int rateWidth = 0;
	public int rateHeight = 0;
	public MediaCodec decoder;
	public ByteBuffer[] inputBuffers;
	public ByteBuffer inputBuffer;
	public int inputBufferIndex;
	public int outputBufferIndex;
	public MediaCodec.BufferInfo bufferInfo;
	public boolean decodeEnabled = false;
	/**
	 * Set after every decoder start, so the stored config and key frames go in before the next
	 * stream data.
	 */
	public boolean needConfigFrame;
	/**
	 * Guards decoder creation and release, which are reached from frame handling, surface changes
	 * and lifecycle callbacks.
	 */
	public final byte[] lock = new byte[] {0};
	public String pendingText = "";

	public static final int DEFAULT_TYPE = 0;
	public FloatController floatController;
	public DrawableSlot jsMenuItem;
	public Drawable jsIconDrawable;
	public Drawable jsingIconDrawable;

	public d_2 handler;

	/**
	 * Mode 0 routes typing into hiddenEdit, with its cursor hidden and textEdit cleared and
	 * disabled. Mode 1 routes typing into textEdit. Any other value only shows the bar. The chosen
	 * mode is stored under EDIT_VIEW_INPUT_MODEL.
	 */
	public final void setInputMode(int model, boolean isPassword) {
		if (inputLayout.getVisibility() != View.VISIBLE)
			inputLayout.setVisibility(View.VISIBLE);
		switch (model) {
		case 0:
			textEdit.setEnabled(false);
			textEdit.setText("");
			hiddenEdit.setCursorVisible(false);
			hiddenEdit.setEnabled(true);
			hiddenEdit.setFocusable(true);
			hiddenEdit.setFocusableInTouchMode(true);
			hiddenEdit.requestFocus();
			if (isPassword) {
				hiddenEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				hiddenEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			// Cursor goes to the end so further input appends.
			Editable etext = hiddenEdit.getText();
			if (etext != null) {
				int position = etext.length();
				hiddenEdit.setSelection(position);
			}
			Message hideMessage = new Message();
			hideMessage.what = 1;
			hideMessage.arg1 = 1;
			handler.sendMessageDelayed(hideMessage, 600);
			// commit() writes the preference synchronously before returning.
			this.app.prefs.edit().putInt("EDIT_VIEW_INPUT_MODEL", 0).commit();

			break;
		case 1:
			hiddenEdit.setEnabled(false);
			textEdit.setEnabled(true);
			textEdit.setFocusable(true);
			textEdit.setFocusableInTouchMode(true);
			textEdit.requestFocus();
			if (isPassword) {
				textEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				textEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			Editable etext1 = textEdit.getText();
			if (etext1 != null) {
				int position = etext1.length();
				textEdit.setSelection(position);
			}
			Message showMessage = new Message();
			showMessage.what = 1;
			showMessage.arg1 = 0;
			handler.sendMessageDelayed(showMessage, 600);
			this.app.prefs.edit().putInt("EDIT_VIEW_INPUT_MODEL", 1).commit();

			break;
		}

	}

	/**
	 * The tag keeps the status for onClick to read back. Status 0 enables sending and status 1
	 * disables it. Other values change only the tag.
	 */
	public final void updateSwitchButton(int status) {
		switchInputButton.setTag(status);
		switch (status) {
		case 0:
			switchInputButton
					.setBackgroundResource(R.drawable.btn_up_and_down_input_show);
			sendButton.setEnabled(true);
			break;
		case 1:
			switchInputButton
					.setBackgroundResource(R.drawable.btn_up_and_down_input_hide);
			sendButton.setEnabled(false);
			break;
		}
	}

	/**
	 * Called for each incoming frame; frames are dropped while decodeEnabled is false. Device
	 * angles 0 and 2 conflict with a landscape request, and 1 and 3 conflict with a portrait
	 * request.
	 */
	public final void handleFrame(int deviceOrientation, int picWidth, int picHeight, byte[] config) {
		if (!decodeEnabled) {
			return;
		}
		int requestedOrientation = getRequestedOrientation();

		// -1 is only logged. It matches no case below, so the frame is still decoded.
		if (deviceOrientation == -1) {
			Log.e(logTag, "Device angle error!");
		}

		// the screen orientation no longer matches the device: stop decoding and let the handler switch it
		switch (deviceOrientation) {
		case 0:
		case 2:
			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				decodeEnabled = false;
				releaseDecoder();
				// Zeroing the size makes the next frame look like a size change and stops
				// surfaceChanged from recreating the decoder.
				this.picWidth = 0;
				this.picHeight = 0;

				Message message = new Message();
				message.what = 2;
				message.arg1 = 1;
				handler.sendMessage(message);
				return;
			}
			break;
		case 1:
		case 3:
			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				decodeEnabled = false;
				releaseDecoder();
				this.picWidth = 0;
				this.picHeight = 0;

				Message message = new Message();
				message.what = 2;
				message.arg1 = 0;
				handler.sendMessage(message);
				return;
			}
			break;
		}
		// With no decoder or a new picture size, this frame is dropped. The handler gets the new
		// width and height to rebuild, and later frames are dropped while decodeEnabled stays
		// false.
		if (decoder == null || this.picWidth != picWidth
				|| this.picHeight != picHeight) {
			decodeEnabled = false;

			releaseDecoder();

			Message message = new Message();
			message.arg1 = picWidth;
			message.arg2 = picHeight;
			message.what = 3;
			handler.sendMessage(message);
		} else {
			try {
				// On the first frame after a decoder start, the config frame is fed, then the key
				// frame, then this call's own data.
				if (needConfigFrame
						&& ConnectionManager.getInstance(getApplicationContext()).configFrame != null) {
					needConfigFrame = false;
					Log.i(logTag, "Feed config frame.");
					feedDecoder(ConnectionManager.getInstance(getApplicationContext()).configFrame.data);
					feedKeyFrame();
				}
				feedDecoder(config);
			} catch (Exception e) {
				Log.e(logTag, "MediaCodec decoder:", e);
				releaseDecoder();
			}
		}
	}

	/**
	 * Does nothing when no key frame is stored. Otherwise the loop feeds it 31 times (i from 31
	 * down to 1).
	 */
	public final void feedKeyFrame() {
		if (ConnectionManager.getInstance(getApplicationContext()).keyFrame == null) {
			return;
		}
		Log.i(logTag, "Feed key frame.");
		byte[] keyBuffer = ConnectionManager.getInstance(getApplicationContext()).keyFrame.data;
		for (int i = 31; i > 0; i--) {
			feedDecoder(keyBuffer);
		}
		Log.i(logTag, "Feed key frame completed.");
	}

	/**
	 * Only logs when a decoder already exists or the surface is missing or invalid. The format
	 * uses the picture size when it fits within rateWidth x rateHeight, else the rate size.
	 * Example: rate 1280x720 with a 1920x1080 picture gives a 1280x720 format.
	 */
	public final void createDecoder(int picWidth, int picHeight) {
		synchronized (lock) {
			if (decoder == null && surface != null && surface.isValid()) {
				try {
					MediaFormat mediaFormat = null;
					if (picWidth <= rateWidth && picHeight <= rateHeight) {
						Log.i(logTag, "Create MediaCodec format: picWidth " + picWidth
								+ ", picHeight " + picHeight + ".");
						mediaFormat = MediaFormat.createVideoFormat("video/avc",
								picWidth, picHeight);
					} else {
						Log.i(logTag, "Create MediaCodec format: picRateWidth " + rateWidth
								+ ", picRateHeight " + rateHeight + ".");
						mediaFormat = MediaFormat.createVideoFormat("video/avc",
								rateWidth, rateHeight);
					}

					decoder = MediaCodec.createDecoderByType("video/avc");

					mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
					mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
					// Input buffers are sized from this value, so a larger frame makes put() throw
					// in feedDecoder.
					mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
							2091008);
					decoder.configure(mediaFormat, surface, null, 0);
					decoder.start();
					needConfigFrame = true;
					Log.i(logTag, "Init MediaCodec completed.");
				} catch (IOException e) {
					Log.e(logTag, "Init decoder:", e);
				}

			} else {
				Log.e(logTag, " Init MediaCodec failed: mSurface "
						+ (surface != null ? surface.isValid() : null));
			}
		}
	}

	/**
	 * Blocks until an input buffer is free (timeout -1) and queues the whole array with timestamp
	 * 0. It then renders every output that is ready at once (timeout 0). Outputs not yet ready,
	 * and any negative status such as a format change, are left for a later call. Requires a
	 * non-null decoder.
	 */
	public final void feedDecoder(byte[] buffer) {
		inputBuffers = decoder.getInputBuffers();
		inputBufferIndex = decoder.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(buffer);
			decoder.queueInputBuffer(inputBufferIndex, 0, buffer.length, 0, 0);
			bufferInfo = new MediaCodec.BufferInfo();
			outputBufferIndex = decoder
					.dequeueOutputBuffer(bufferInfo, 0);
			while (outputBufferIndex >= 0) {
				decoder.releaseOutputBuffer(outputBufferIndex, true);
				outputBufferIndex = decoder.dequeueOutputBuffer(
						bufferInfo, 0);
			}
		}
	}

	/**
	 * Does nothing before onCreate has created the handler.
	 */
	public final void sendRecordState(boolean status) {
		if (handler != null) {
			Message message = new Message();
			message.what = 9;
			message.getData().putBoolean("recordJS", status);
			handler.sendMessage(message);
		}
	}

	/**
	 * Can be called repeatedly and does nothing when no decoder exists. Errors from stop or
	 * release are logged, and the field is cleared anyway.
	 */
	public final void releaseDecoder() {
		synchronized (lock) {
			if (decoder != null) {
				try {
					decoder.stop();
					decoder.release();
				} catch (Exception e) {
					Log.e(logTag, "release Media Codec:", e);
				}
				decoder = null;
				Log.i(logTag, "Release MediaCodec completed.");
			}
		}
	}

	/**
	 * If the visible bar already has the same field enabled with the same exact input type, only
	 * message 1 is re-sent (arg1 0 for textEdit, 1 for hiddenEdit). Otherwise message 5 carries
	 * arg1 -1 and the password flag in arg2. Input types are compared for exact equality, so any
	 * extra flag falls through to message 5.
	 */
	public final void showInputDialog(boolean password) {
		Log.i(logTag, "Show input dialog: inputModel " + -1
				+ ", password " + password);
		if (inputLayout.getVisibility() == View.VISIBLE) {
			if (textEdit.isEnabled() && !password
					&& textEdit.getInputType() == (InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
				Log.i(logTag, "Duplicate status for visible input method");
				Message message = new Message();
				message.what = 1;
				message.arg1 = 0;
				handler.sendMessage(message);
				return;
			}
			if (textEdit.isEnabled() && password
					&& textEdit.getInputType() == (InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
				Log.i(logTag, "Duplicate status for visible input method");
				Message message = new Message();
				message.what = 1;
				message.arg1 = 0;
				handler.sendMessage(message);
				return;
			}
			if (hiddenEdit.isEnabled() && !password
					&& hiddenEdit.getInputType() == (InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
				Log.i(logTag, "Duplicate status for private input method");
				Message message = new Message();
				message.what = 1;
				message.arg1 = 1;
				handler.sendMessage(message);
				return;
			}
			if (hiddenEdit.isEnabled() && password
					&& hiddenEdit.getInputType() == (InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
				Log.i(logTag, "Duplicate status for private input method");
				Message message = new Message();
				message.what = 1;
				message.arg1 = 1;
				handler.sendMessage(message);
				return;
			}
		}
		Message message = new Message();
		message.what = 5;
		message.arg1 = -1;
		message.arg2 = password ? 1 : 0;
		handler.sendMessage(message);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10:
			// On a disconnect result, the server is marked disconnecting and packet 2012 is sent.
			// Send failures are only printed, so the screen still closes. REORDER_TO_FRONT brings
			// an existing ContainerActivityGroup forward instead of stacking a new one. A cancelled
			// dialog returns no data.
			boolean doDisconnect = data != null && data.getBooleanExtra("disconnect", false);
			if (doDisconnect) {
				try {
					ControlSocketServer controlServer = ConnectionManager.getInstance(getApplicationContext()).controlServer;
					controlServer.stopping = true;
					controlServer.enqueue(new Packet(null, 2012, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
				Intent intent = new Intent(getApplicationContext(), ContainerActivityGroup.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String textViewSend = textEdit.getText().toString();
			// The field is cleared before the empty check, so an empty send leaves no trace and
			// sends nothing.
			textEdit.setText("");
			if (textViewSend.equals("")) {
				return;
			}
			try {
				ConnectionManager.getInstance(getApplicationContext()).sendTextInput(1, textViewSend);
			} catch (Exception e) {
				Log.e(logTag, "send text(" + textViewSend + ")", e);
			}
			break;
		case R.id.btn_switch_input:
			// The tag is set to 0 in onCreate and afterwards only through updateSwitchButton, so
			// it always holds an Integer. Status 0 switches to hiddenEdit and any other value
			// switches back to textEdit.
			int status = (Integer) switchInputButton.getTag();
			switch (status) {
			case 0:
				updateSwitchButton(1);
				boolean password = (textEdit.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
				setInputMode(0, password);
				break;
			default:
				updateSwitchButton(0);
				boolean isPassword = (hiddenEdit.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
				setInputMode(1, isPassword);
				break;
			}
			break;
		case R.id.btn_close:
			handler.sendEmptyMessage(6);
			break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreenContentView(R.layout.render_surface);

		// Screen size in pixels, read once at creation.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		Log.i(logTag, "Device pix: screenWidth " + screenWidth
				+ ", screenHeight " + screenHeight + ".");

		surfaceView = (SurfaceView) findViewById(R.id.mainDeviceSurfaceView);

		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);

		inputLayout = (LinearLayout) findViewById(R.id.input_component);
		recordJsView = (TextView) findViewById(R.id.record_js);
		hiddenEdit = (EditText) findViewById(R.id.edit_hide);
		textEdit = (EditText) findViewById(R.id.edit_text);
		sendButton = (Button) findViewById(R.id.btn_send);
		switchInputButton = (Button) findViewById(R.id.btn_switch_input);
		closeButton = (Button) findViewById(R.id.btn_close);

		recordJsView.setVisibility(View.GONE);

		textEdit.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		switchInputButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// Initial status 0 matches the textEdit state that onClick expects first.
		switchInputButton.setTag(0);

		inputLayout.setVisibility(View.GONE);

		hiddenEdit.addTextChangedListener(new AppTextWatcher(this, 3));
		hiddenEdit.setOnKeyListener(new KeyInputListener(this, 0));
		textEdit.setOnKeyListener(new KeyInputListener(this, 1));

		Looper myLooper = Looper.getMainLooper();
		handler = new d_2(this, myLooper, 13);

		surfaceView.setOnTouchListener(new TouchInputListener(this, 0));

		findViewById(R.id.btn_back).setOnTouchListener(new TouchInputListener(this, 1));
		findViewById(R.id.btn_home).setOnTouchListener(new TouchInputListener(this, 2));
		findViewById(R.id.btn_recent).setOnTouchListener(new TouchInputListener(this, 3));

		int sizeDp = 40;
		Drawable floatBallIcon = getResources().getDrawable(
				R.drawable.btn_up_down_floatball_expansion);
		Drawable onTouchIcon = getResources().getDrawable(
				R.drawable.btn_up_down_floatball_shrink);
		FloatConfig floatConfig = new FloatConfig();
		floatConfig.size = DisplayUtil.dpToPx(this, sizeDp);
		floatConfig.expandIcon = floatBallIcon;
		floatConfig.shrinkIcon = onTouchIcon;
		// DEFAULT_TYPE is 0, so startExpanded is always false.
		floatConfig.startExpanded = DEFAULT_TYPE != 0;

		int width = DisplayUtil.dpToPx(this, 180);
		int height = DisplayUtil.dpToPx(this, 40);
		FloatMenuSize menuBuilder = new FloatMenuSize(3);
		menuBuilder.width = width;
		menuBuilder.height = height;
		floatController = new FloatController(this, floatConfig, menuBuilder);

		Drawable drawable =getResources().getDrawable(R.drawable.btn_up_down_group);
		DrawableSlot slot = new DrawableSlot(this, drawable, 4);
		Drawable drawable1 =getResources().getDrawable(R.drawable.btn_up_down_main_control);
		DrawableSlot slot1 = new DrawableSlot(this, drawable1, 0);
		Drawable drawable2 =getResources().getDrawable(R.drawable.btn_up_down_exit);
		DrawableSlot slot2 = new DrawableSlot(this, drawable2, 1);
		jsIconDrawable = getResources().getDrawable(R.drawable.btn_up_down_js);
		jsingIconDrawable = getResources().getDrawable(R.drawable.btn_up_down_jsing);

		// The JS slot gets the jsing icon when the control server is already recording.
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null&& ConnectionManager.getInstance(getApplicationContext()).controlServer.recordJs) {
			jsMenuItem = new DrawableSlot(this, jsingIconDrawable, 2);
		} else {
			jsMenuItem = new DrawableSlot(this, jsIconDrawable, 2);
		}
		Drawable drawable3 =getResources().getDrawable(R.drawable.btn_up_down_about);
		DrawableSlot slot3 = new DrawableSlot(this, drawable3, 3);
		// Icon views below are created in this list order.
		ArrayList<DrawableSlot> items = floatController.items;
		items.add(slot);
		items.add(slot1);
		items.add(slot2);
		items.add(jsMenuItem);
		items.add(slot3);

		// one clickable icon per menu item
		ActionHost actionHost = floatController.actionHost;
		actionHost.container.removeAllViews();
		int size = items.size();
		for (int index = 0; index < size; index++) {
			DrawableSlot item = items.get(index);
			// Without an owner no views are created, and item.imageView stays unset for every item.
			if (actionHost.owner == null) {
				continue;
			}
			Context context = actionHost.getContext();
			ImageView itemView = new ImageView(context);
			itemView.setBackground(item.drawable);
			actionHost.container.addView(itemView);
			item.imageView = itemView;
			itemView.setOnClickListener(new MultiActionClickListener(actionHost, 4, item));
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Also released in onPause; this repeat does nothing if the decoder is already gone.
		releaseDecoder();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Clearing these stops the control server from calling into a paused screen; onResume sets
		// them back. Each access is null-checked because the server may not exist.
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.inputListener = null;
		}
		ConnectionManager.getInstance(getApplicationContext()).setScreenActivity(null);
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.renderListener = null;
		}
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.jsRecordListener = null;
		}
		releaseDecoder();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.inputListener = this;
		}
		ConnectionManager.getInstance(getApplicationContext()).setScreenActivity(this);
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.renderListener = this;
		}
		if (ConnectionManager.getInstance(getApplicationContext()).controlServer != null) {
			ConnectionManager.getInstance(getApplicationContext()).controlServer.jsRecordListener = this;
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(logTag, "Surface changed. Orientation "
				+ getRequestedOrientation() + ", Surface width " + width
				+ ", Surface height " + height + ". picRateWidth " + rateWidth
				+ ", picRateHeight " + rateHeight + ".");

		surfaceWidth = width;
		surfaceHeight = height;
		// picWidth 0 means no known stream size, or an orientation switch zeroed it. The decoder
		// is rebuilt for the new surface only once a size is known.
		if (picWidth != 0) {
			releaseDecoder();
			createDecoder(picWidth, picHeight);
		}
		handler.sendEmptyMessage(7);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.i(logTag, "Surface created.");

		// Kept for createDecoder, which refuses to run while this is null or invalid.
		surface = holder.getSurface();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(logTag, "Surface destroyed.");
		// Only stops frame handling. The decoder is released in onPause, surfaceChanged or
		// onDestroy.
		decodeEnabled = false;
	}

	/**
	 * Adds the anchor view and then the menu view to the WindowManager. The attached and added
	 * flags prevent a second addView of the same view. Nothing is added when the controller has no
	 * callback.
	 */
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		FloatController floatController = this.floatController;
		FloatMenuView menuView = floatController.menuView;
		WindowManager windowManager = floatController.windowManager;
		if (floatController.callback == null) {
			return;
		}
		if (floatController.attached) {
			return;
		}
		floatController.attached = true;
		menuView.setVisibility(View.VISIBLE);

		FloatAnchorView anchorView = floatController.anchorView;

		if (!anchorView.added) {
			anchorView.addOnLayoutChangeListener(anchorView.layoutListener);
			windowManager.addView(anchorView, anchorView.layoutParams);
			anchorView.added = true;
		}

		menuView.windowManager = windowManager;
		if (!menuView.added) {
			windowManager.addView(menuView, menuView.layoutParams);
			menuView.added = true;
		}

		floatController.actionHost.updateWindow(windowManager);
	}

	/**
	 * Reverses attach. It cancels the pending hide task, then removes the menu view and then the
	 * anchor view. For Activity contexts the removal is synchronous, so the views are gone before
	 * the window goes.
	 */
	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FloatController floatController = this.floatController;

		WindowManager windowManager = floatController.windowManager;
		if (!floatController.attached) {
			return;
		}
		floatController.attached = false;
		FloatMenuView menuView = floatController.menuView;
		menuView.windowManager = null;

		if (menuView.added) {
			MenuAutoHideTask mTask = menuView.hideTask;
			mTask.armed = false;
			menuView.removeCallbacks(mTask);
			if (menuView.getContext() instanceof Activity) {
				windowManager.removeViewImmediate(menuView);
			} else {
				windowManager.removeView(menuView);
			}
			menuView.added = false;
			menuView.expanded = false;
		}
		floatController.actionHost.updateWindow(windowManager);
		FloatAnchorView anchorView = floatController.anchorView;

		if (anchorView.added) {
			anchorView.added = false;
			anchorView.removeOnLayoutChangeListener(anchorView.layoutListener);
			if (anchorView.getContext() instanceof Activity) {
				windowManager.removeViewImmediate(anchorView);
			} else {
				windowManager.removeView(anchorView);
			}
		}
	}
}
