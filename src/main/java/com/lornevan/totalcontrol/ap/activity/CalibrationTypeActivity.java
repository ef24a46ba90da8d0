package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.util.ConfigFileWriter;
import com.lornevan.totalcontrol.util.ConfigNameProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class CalibrationTypeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout display_calibration;
    RelativeLayout input_calibration;
    private LinearLayout back;
    RadioButton touch_model;
    RadioButton event_driver;
    ImageView arrow;

    String logTag = "===CalibrationTypeActivity===";

    String touchServerKey = "touch_server";
    String eventDriverKey = "event_driver";
    Handler handler = new MainHandler(this, Looper.getMainLooper());

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_display_clibration:
                Intent intent = new Intent(this, DisplayCalibrationActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_input_clibration:
                startActivity(new Intent(this, DragFaceActivity.class));
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitle(R.layout.ap_calibration_type_layout);
        display_calibration = (RelativeLayout) findViewById(R.id.btn_display_clibration);
        input_calibration = (RelativeLayout) findViewById(R.id.btn_input_clibration);
        back = (LinearLayout) findViewById(R.id.back);
        touch_model = (RadioButton) findViewById(R.id.touch_model);
        event_driver = (RadioButton) findViewById(R.id.event_driver);
        arrow = (ImageView) this.findViewById(R.id.array_right);

        back.setOnClickListener(this);
        display_calibration.setOnClickListener(this);
        input_calibration.setOnClickListener(this);
        touch_model.setOnClickListener(this);
        event_driver.setOnClickListener(this);

        SharedPreferences prefs = app.getPrefs();
        int eventModel = prefs.getInt("event_model", 0);
        if (eventModel == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            eventModel = 3;
            editor.putInt("event_model", eventModel);
            editor.commit();

            writeTouchMode(eventModel, logTag);
        }
        if (eventModel == 2) {
            touch_model.setChecked(true);
            input_calibration.setEnabled(false);
            arrow.setImageResource(R.drawable.arrow);
        } else {
            event_driver.setChecked(true);
            input_calibration.setEnabled(true);
            arrow.setImageResource(R.drawable.arrow_blue);
        }

        touch_model.setOnCheckedChangeListener(new TouchModeListener(this, prefs));
        event_driver.setOnCheckedChangeListener(new EventDriverListener(this, prefs));
    }

    // Writes TOUCHMODE to the fbconf file, and also to the copy under /data/local/tmp/tc when that exists.
    public static void writeTouchMode(int eventModel, String logTag) {
        String fileName = new ConfigNameProvider().getFileName();

        String sTargetDir = RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf");
        new File(sTargetDir).mkdirs();

        String target = sTargetDir + "/" + fileName;
        File targetFile = new File(target);
        if (!targetFile.exists()) {
            try {
                targetFile.createNewFile();

                String cmd = "chmod";
                String[] args = new String[]{cmd, "777", targetFile.getCanonicalPath()};
                Process ps = Runtime.getRuntime().exec(args);
                try {
                    ps.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e(logTag, "write value:" + eventModel, e);
            }
        }

        ConfigFileWriter.writeValue(logTag, target, "TOUCHMODE", eventModel + "");

        File dir = new File(RuntimeConfig.path("/data/local/tmp/tc"));
        if (dir.exists()) {
            sTargetDir = RuntimeConfig.path("/data/local/tmp/tc/fbconf");
            new File(sTargetDir).mkdirs();
            target = sTargetDir + "/" + fileName;
            targetFile = new File(target);
            if (!targetFile.exists()) {
                try {
                    targetFile.createNewFile();

                    String cmd = "chmod";
                    String[] args = new String[]{cmd, "777", targetFile.getCanonicalPath()};
                    Process ps = Runtime.getRuntime().exec(args);
                    try {
                        ps.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Log.e(logTag, "write value:" + eventModel, e);
                }
            }

            ConfigFileWriter.writeValue(logTag, target, "TOUCHMODE", eventModel + "");
        }
    }

    // Sends a command to the local service listening on port 11005.
    public static boolean sendCommand(String command) {
        try (Socket socket = new Socket("127.0.0.1", 11005)) {
            OutputStream os = socket.getOutputStream();
            os.write(command.getBytes());
            os.flush();
        } catch (IOException e) {
            Log.e("CalibrationTypeActivity", "", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(CalibrationTypeActivity.this, APMenuActivity.class);
            startActivityForResult(intent, 0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (!isFinishing())
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
