package com.lornevan.totalcontrol.ap.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppReceiver;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import app.ui.ErrorPageClickListener;

/**
 * Error page whose texts depend on the "error_code" extra.
 */
public class TCPConnectionErrorActivity extends BaseActivity {

    /** receiver of the skip-to-main and finish broadcasts. */
    public AppReceiver connectionReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoTitle(R.layout.tcp_connection_error_layout);

        TextView txtErrorTitle = (TextView) findViewById(R.id.txt_error_title);
        TextView txtErrorDescribe = (TextView) findViewById(R.id.txt_error_describe);
        // A missing extra falls back to -1, the no-network page.
        final int errorCode = getIntent().getIntExtra("error_code",
                -1);
        switch (errorCode) {
        case -1:
            txtErrorTitle.setText(R.string.no_network_title);
            txtErrorDescribe.setText(R.string.text_wifi_close);
            break;
        case -2:
            txtErrorTitle.setText(R.string.network_unreachable_title);
            txtErrorDescribe.setText(R.string.network_unreachable_describe);
            break;
        // Only -3 shows the lock section. Its prompt gets ErrorPageClickListener mode 0, while the
        // back view gets mode 1.
        case -3:
            txtErrorTitle.setText(R.string.text_TCP_connection_invalid);
            txtErrorDescribe.setText(R.string.text_wifi_unavailable);
            ((RelativeLayout)findViewById(R.id.part_lock_ma)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.prompt_lock_ma)).setOnClickListener(new ErrorPageClickListener(this, 0));
            break;
        // Unknown codes keep the layout's default texts.
        default:
            break;
        }

        ((LinearLayout)findViewById(R.id.back)).setOnClickListener(new ErrorPageClickListener(this, 1));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back brings the existing ContainerActivityGroup to the front instead of creating a new
        // one, then closes this page and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(), ContainerActivityGroup.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume. A failed unregister is only logged.
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            Log.e("TCPConnectionErrorActivity", "unregisterReceiver(broadcast)", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new receiver is created on each resume, so the one unregistered in onPause is never
        // registered again.
        connectionReceiver = new AppReceiver(this, 14);
        // Both actions are delivered to the same receiver.
        IntentFilter filter = new IntentFilter("BROADCAST_TCP_SKIP_TO_MAIN_ACTIVITY");
        filter.addAction("BROADCAST_FINISH_ACTIVITY");
        MaApplication.registerReceiverCompat(this, connectionReceiver, filter);
    }
}
