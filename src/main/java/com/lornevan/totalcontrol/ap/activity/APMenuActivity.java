/*
 * Small popup menu of up to two rows whose labels, visibility and click actions depend on an
 * integer passed in the key extra. Depending on that type, a row opens APAboutActivity, deletes a
 * file under PathHelper.basePath, starts a delayed shutdown of the whole app, or just closes the
 * menu. Exiting sets result 209, About and restore set 210, and tapping the background also closes
 * the menu. Shutdown broadcasts a stop request, then after 2.5 seconds stops the services and
 * daemon, closes the control connection and kills the process.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.app.LauncherActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ServiceHelper;

import core.internal.app.util.PathHelper;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.activity.bc.BroadcastStatic;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;

public class APMenuActivity extends BaseActivity implements View.OnClickListener {

    public TextView advancedText, aboutText; // 進階設定、關於
    public ImageView iconOne, iconTwo; // 圖示
    public RelativeLayout rootLayout;
    public LinearLayout advancedLayout, aboutLayout; // 進階設定、關於按鈕
    public ImageView dividerImage; // 分隔線

    public int menuType; // 選單類型


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing extra defaults to 0, which matches none of the types below, so both rows stay
        // visible with their advanced and about labels.
        menuType = i.getIntExtra("key", 0);
        setContentView(R.layout.ap_menu_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.parent);
        advancedLayout = (LinearLayout) findViewById(R.id.lin_1);
        advancedText = (TextView) findViewById(R.id.text_1); // 進階設定
        advancedText.setText(R.string.menu_txt_advanced); // 進階設定
        aboutLayout = (LinearLayout) findViewById(R.id.lin_2);
        aboutText = (TextView) findViewById(R.id.text_2); // 關於
        aboutText.setText(R.string.menu_about); // 關於
        dividerImage = (ImageView) findViewById(R.id.vertical_line);
        iconOne = (ImageView) findViewById(R.id.img_1);
        iconTwo = (ImageView) findViewById(R.id.img_2);

        // The root layout is clickable so that a tap outside the rows dismisses the menu.
        rootLayout.setOnClickListener(this);
        advancedLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        // 按類型顯示
        // 只顯示關於
        if (menuType == 24) {
            // Every typed branch hides both icons and sets its shown labels to 18sp; all but type
            // 23 also hide the second row and the divider.
            aboutLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
            iconOne.setVisibility(View.GONE);
            iconTwo.setVisibility(View.GONE);
            advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }// 只顯示設備配置
        else if (menuType == 22) {
            aboutLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
            iconOne.setVisibility(View.GONE);
            iconTwo.setVisibility(View.GONE);
            advancedText.setText(R.string.btn_txt_device_config);
            advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        }// 只顯示退出
        else if (menuType == 26) {
            aboutLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
            iconOne.setVisibility(View.GONE);
            iconTwo.setVisibility(View.GONE);
            advancedText.setText(R.string.btn_exit);
            advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }// 設備配置 退出
        else if (menuType == 23) {
            iconOne.setVisibility(View.GONE);
            iconTwo.setVisibility(View.GONE);
            advancedText.setText(R.string.btn_txt_device_config);
            advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            aboutText.setText(R.string.btn_exit);
            aboutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        // 恢复初始化
        else if (menuType == 25) {
            iconOne.setVisibility(View.GONE);
            iconTwo.setVisibility(View.GONE);
            aboutLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
            advancedText.setText(R.string.btn_restore);
            advancedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {

            case R.id.lin_1:
                // The first row's action follows the type: 24 opens About, 26 exits, 25 deletes
                // the stored file, and any other type, including 22, 23 and 0, only closes the
                // menu.
                if (menuType == 24) {
                    // 关于
                    setResult(210);
                    i = new Intent(this, APAboutActivity.class);
                    startActivity(i);

                } else if (menuType == 26) {
                    // 退出
                    exitApp2();
                    // exitApp2 only queues the shutdown, so the result is still set and the menu
                    // finishes normally, while exitHandler kills the process later.
                    setResult(209);

                } else if (menuType == 25) {
                    File file;
                    String restoreStr;
                    // 恢复初始化
                    PathHelper pathpref = new PathHelper();
                    // The path is the shared base directory plus the name PathHelper reports; a
                    // missing file is reported as nothing to restore rather than as a failure.
                    String filePath = PathHelper.basePath + pathpref.getFileName();
                    file = new File(filePath);


                    if (file.exists()) {
                        if (!file.delete()) {
                            restoreStr = "Faild";
                        } else {
                            restoreStr = getText(R.string.text_restore_succes)
                                    .toString();
                        }
                    } else {
                        restoreStr = getText(R.string.text_restore_nothing)
                                .toString();
                    }

                    Toast.makeText(this, restoreStr,
                            Toast.LENGTH_SHORT).show();
                    setResult(210);

                }
                finish();
                break;

            case R.id.lin_2:
                // On the second row only type 23 exits; every other type that shows this row,
                // including the default 0, opens About.
                if (menuType == 23) {
                    // 退出
                    exitApp2();

                    setResult(209);

                } else {
                    // 关于
                    setResult(210);
                    i = new Intent(this, APAboutActivity.class);
                    startActivity(i);
                }
                finish();
                break;

            case R.id.parent:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the main looper once the delay from exitApp2 has passed, even after this activity
     * has finished, and stops the services and daemon before killing the process and exiting the
     * VM.
     */
    public Handler exitHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ServiceHelper.stopServices(getApplicationContext());
            ServiceHelper.stopDaemon(getApplicationContext());
            Intent server = new Intent(APMenuActivity.this,
                    LauncherActivity.class);
            stopService(server);
            MaApplication.closeControlConnection();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    };

    public final void exitApp2() {
        Log.i("=== APMenuActivity ===", "exitApp()");
        ((MaApplication) getApplication()).exiting = true;

        BroadcastStatic.send(getApplicationContext(), new Intent(
                "broadcast.stop.all.broadcast"));
        // The 2500 ms delay gives receivers of the stop broadcast time to react before the process
        // is killed.
        long delayTime = 2500L;
        exitHandler.sendEmptyMessageDelayed(0, delayTime);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the menu and consumes the key on its first press; held-down repeats fall
        // through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        // The menu key also closes the menu but, unlike Back, is still passed on to the default
        // handler.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
