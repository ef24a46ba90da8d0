/*
 * Shows the current connection mode as an image, a main text, an optional IP line and a bottom
 * close panel, refreshed on every resume from the mode number the application holds. onResume
 * first resets the views, then picks the image and strings for that mode. It decodes each bitmap
 * on first use and keeps it for later resumes, and onDestroy recycles all four. Both methods hold
 * bitmapLock, so recycling and decoding never overlap. The close button goes to
 * CloseButtonListener, and showDisconnectDialog builds a dialog whose dismissal
 * DisconnectDismissListener handles.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.control.base.connection.ConnectionManager;
import common.control.base.ui.activity.CloseButtonListener;
import common.control.base.ui.activity.DisconnectDismissListener;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

public class ConnectModelActivity extends BaseActivity {

    public ImageView connectImage;

    public TextView connectText, subText, closeButtonText;

    public Button closeButton;

    public LinearLayout bottomPanel;

    public AlertDialog disconnectDialog;

    /**
     * Used only as a monitor; its contents are never read. onResume and onDestroy synchronize on
     * it, so a bitmap cannot be recycled while another pass is decoding or assigning it.
     */
    public final byte[] bitmapLock = {0};
    /**
     * usb连接的image
     */
    public Bitmap usbBitmap;
    /**
     * wifi连接的image
     */
    public Bitmap wifiBitmap;
    /**
     * m-to-m连接的image
     */
    public Bitmap mToMBitmap;
    /**
     * 投影模式下的image
     */
    public Bitmap projectionBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.ap_connect_model_layout);

        connectImage = (ImageView) findViewById(R.id.img_connect);
        connectText = (TextView) findViewById(R.id.text_connect);
        subText = (TextView) findViewById(R.id.sub_text);
        closeButton = (Button) findViewById(R.id.button_close);
        closeButtonText = (TextView) findViewById(R.id.button_close_text);
        bottomPanel = (LinearLayout) findViewById(R.id.panel_bottom);
        closeButton.setOnClickListener(new CloseButtonListener(this));
    }

    @Override
    public void onDestroy() {
        // Each bitmap is recycled and then nulled, which keeps the null checks that guard decoding
        // in onResume consistent with what is still usable.
        synchronized (bitmapLock) {
            if (usbBitmap != null) {
                usbBitmap.recycle();
                usbBitmap = null;
            }

            if (wifiBitmap != null) {
                wifiBitmap.recycle();
                wifiBitmap = null;
            }

            if (mToMBitmap != null) {
                mToMBitmap.recycle();
                mToMBitmap = null;
            }

            if (projectionBitmap != null) {
                projectionBitmap.recycle();
                projectionBitmap = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ConnectModelActivity", "onResume ");

        synchronized (bitmapLock) {
            // The mode is read again on every resume, so returning to this screen after the
            // connection changes shows the new mode.
            int connectModel = ((MaApplication) getApplication()).getConnectModel();


            Log.i("ConnectModelActivity", "connectModel  " + connectModel);

            // These defaults are restored before the switch so that settings made for an earlier
            // mode do not carry over, such as a hidden panel, an invisible image, the back-button
            // label or an IP line. Each case then overrides only what differs.
            bottomPanel.setVisibility(View.VISIBLE);
            connectImage.setVisibility(View.VISIBLE);
            closeButtonText.setText(R.string.text_close_connect);
            connectText.setTextColor(getResources().getColor(R.color.blue3));
            subText.setText("");

            // Modes 2 and 4 share the USB image and hide the bottom panel. Modes 3 and 5 share one
            // image, 7 uses the projection image and 1 shows the wifi image with an IP line. Every
            // other value falls to default. The order of the labels does not matter because each
            // branch ends in break.
            switch (connectModel) {
                case 2: {
                    if (usbBitmap == null) {
                        // Decoded once and reused across resumes until onDestroy recycles it.
                        usbBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.connected_usb, null);
                    }
                    connectImage.setImageBitmap(usbBitmap);
                    connectText.setText(R.string.text_connect_model_pc_to_m_usb);
                    bottomPanel.setVisibility(View.GONE);
                    break;
                }

                case 4: {
                    if (usbBitmap == null) {
                        usbBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.connected_usb, null);
                    }
                    connectImage.setImageBitmap(usbBitmap);
                    connectText.setText(R.string.text_connect_model_m_to_m_otg);
                    bottomPanel.setVisibility(View.GONE);
                    break;
                }

                case 3:
                case 5: {
                    if (mToMBitmap == null) {
                        mToMBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.v_con_wp, null);
                    }
                    connectImage.setImageBitmap(mToMBitmap);
                    connectText.setText(R.string.text_connect_model_m_to_m);
                    break;
                }

                default: {
                    if (wifiBitmap == null) {
                        wifiBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.connected_wifi, null);
                    }
                    // In default, connectState 3 shows the wifi image with no text and no panel.
                    // Any other state hides the image but keeps its space (INVISIBLE), shows the
                    // not-connected text and relabels the close button as back.
                    if (MaApplication.connectState == 3) {
                        connectImage.setImageBitmap(wifiBitmap);
                        connectText.setText("");
                        bottomPanel.setVisibility(View.GONE);
                        break;
                    } else {
                        connectImage.setVisibility(View.INVISIBLE);
                        connectText.setText(R.string.text_not_connected);
                        closeButtonText.setText(R.string.btn_back);
                        break;
                    }
                }
                case 7: {
                    if (projectionBitmap == null) {
                        projectionBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.connected_projection, null);
                    }
                    connectImage.setImageBitmap(projectionBitmap);
                    connectText.setText(R.string.text_connect_model_projection);
                    break;
                }


                case 1: {
                    if (wifiBitmap == null) {
                        wifiBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.connected_wifi, null);
                    }
                    connectImage.setImageBitmap(wifiBitmap);

                    // The main text depends on the stored wifi_autoconnect_status flag, which
                    // counts as false when unset.
                    if (app.preferences.getBoolean("wifi_autoconnect_status", false)) {
                        connectText.setText(R.string.text_connect_model_m_to_m_autoconnect);
                    } else {
                        connectText.setText(R.string.text_connect_model_pc_to_m_wifi);
                    }

                    String ip = null;
                    // The address comes from the remote peer of socketChannel if that channel
                    // exists, otherwise from client when it reports connected. With neither, ip
                    // stays null and the sub text keeps the empty value set above.
                    ConnectionManager connection = ConnectionManager.getInstance(app, null);
                    if (connection.socketChannel != null) {
                        ip = connection.socketChannel.socket().getInetAddress().getHostAddress();
                    } else if (connection.client != null && connection.client.isConnected()) {
                        ip = connection.client.address;
                    }
                    if (ip != null) {
                        subText.setText("IP: " + ip);
                    }


                    break;
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("ConnectModelActivity", "onPause ");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 显示断开连接的对话框
     */
    public static void showDisconnectDialog(final ConnectModelActivity activity){

        // The dialog is kept in the activity's field, so it stays reachable after this static
        // method returns.
        activity.disconnectDialog =new AlertDialog.Builder(activity).create();

        View view = LayoutInflater.from(activity).inflate(R.layout.wifi_autoconnect_disconnect_dialog, null);
        activity.disconnectDialog.setOnDismissListener(new DisconnectDismissListener(activity));
        // Zero spacing lets the inflated layout fill the dialog without the default padding around
        // a custom view.
        activity.disconnectDialog.setView(view, 0, 0, 0, 0);

        activity.disconnectDialog.show();

    }

}
