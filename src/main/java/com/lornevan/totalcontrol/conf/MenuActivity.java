/*
 * Pop-up menu with a file-load row and an about row. The about row, the background and the
 * file-load row all close the menu when tapped, and so do the back and menu keys. The about row
 * also sets result code 120 and opens the about screen. The file-load row is filled in but hidden,
 * and its handler closes the menu and sends a menu.loadfile broadcast for some other component to
 * act on.
 */
package com.lornevan.totalcontrol.conf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ap.activity.BaseActivity;

public class MenuActivity extends BaseActivity implements View.OnClickListener {
	public RelativeLayout parentLayout;
	public LinearLayout fileLoadLayout;
	public ImageView fileLoadIcon;
	public TextView fileLoadText;
	public LinearLayout aboutLayout;
	public ImageView aboutIcon;
	public TextView aboutText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		parentLayout = (RelativeLayout) findViewById(R.id.parent);
		// 文件加载
		fileLoadLayout = (LinearLayout) findViewById(R.id.lin_1);
		fileLoadIcon = (ImageView) findViewById(R.id.img_1);
		fileLoadText = (TextView) findViewById(R.id.text_1);
		fileLoadIcon.setImageResource(R.drawable.ic_import);
		fileLoadText.setText(R.string.menu_fileload);
		// The icon and text are set, but the row stays gone, so a user cannot tap it and the lin_1
		// case below cannot fire from a tap while these GONE calls remain.
		fileLoadLayout.setVisibility(View.GONE);
		fileLoadIcon.setVisibility(View.GONE);
		fileLoadText.setVisibility(View.GONE);
		// 关于
		aboutLayout = (LinearLayout) findViewById(R.id.lin_5);
		aboutIcon = (ImageView) findViewById(R.id.img_5);
		aboutText = (TextView) findViewById(R.id.text_5);
		aboutIcon.setImageResource(R.drawable.about);
		aboutText.setText(R.string.menu_about);
		parentLayout.setOnClickListener(this);
		fileLoadLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_5:
			// The result is set before finish, so a caller that started this menu for a result
			// receives 120.
			setResult(120);
			startActivity(new Intent(this, AboutActivity.class));
			finish();
			break;
		// A background tap only closes the menu and sends no menu.loadfile
		// broadcast.
		case R.id.parent:
			finish();
			break;
		case R.id.lin_1:
			finish();
			// The menu is finished first and the broadcast is sent after, so the receiver reacts
			// with the menu already closing.
			Intent i = new Intent("menu.loadfile");
			sendBroadcast(i);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event closes the menu and is consumed. Repeats from a held key fall
		// through to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		// The menu key also closes the menu, but unlike back it is still passed on to the base
		// handler.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
