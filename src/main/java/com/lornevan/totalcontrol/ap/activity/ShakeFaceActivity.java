/*
 * Shows one image button and replays a left-right shake animation on it each time it is tapped.
 * The animation is loaded once in onCreate and the same instance is reused for every tap.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.lornevan.totalcontrol.R;

/**
 * @ProjectName: TotalControl
 * @Description: 点击按钮播放左右摇晃动画
 */
public class ShakeFaceActivity extends BaseActivity{
	public Animation shakeAnimation;
	public ImageButton dragButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ap_shake_face_layout);
		dragButton = (ImageButton) findViewById(R.id.drag_button);
		// This instance is shared by all taps. Calling startAnimation again while it is still
		// running restarts it from the beginning.
		shakeAnimation = AnimationUtils.loadAnimation(this,R.anim.shake_left_right);
		dragButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dragButton.startAnimation(shakeAnimation);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
}
