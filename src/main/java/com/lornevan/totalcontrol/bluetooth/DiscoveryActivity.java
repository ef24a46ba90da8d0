/*
 * Scans for nearby Bluetooth devices, returns the one the user picks as the activity result and
 * writes its address to a properties file. onCreate closes at once when Bluetooth is off.
 * Otherwise it registers receivers for discovery-finished and device-found broadcasts and shows a
 * progress dialog through ScanDialogHelper, giving it a timeout task and a scan listener.
 * updateDeviceList turns the devices list into rows and posts them to the main thread through
 * UpdateListTask.
 */
package com.lornevan.totalcontrol.bluetooth;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lornevan.totalcontrol.ScanDialogHelper;
import com.lornevan.totalcontrol.root.RootPaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DiscoveryActivity extends ListActivity {

    /**
     * Volatile, so a write from one thread is seen by reads on any other.
     */
    volatile boolean stopped;

    // 声明变量
    private final String tag = "===DiscoveryActivity===";
    private Handler handler = new Handler(Looper.getMainLooper());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds BluetoothDevice objects in row order; onListItemClick indexes it with the clicked row
     * position.
     */
    List devices = new ArrayList();
    private Runnable timeoutTask = new DiscoveryTimeoutTask(this);
    
    // 接收发现新设备的广播接收器
    BroadcastReceiver foundReceiver = new FoundReceiver(this);

    protected final void updateDeviceList() {
        final List list = new ArrayList();
        final int size = devices.size();
        for (int i = 0; i < size; i++) {
            BluetoothDevice device = (BluetoothDevice) devices.get(i);
            // Each row shows the address on its first line and the name on its second; a device
            // with no name shows "null".
            list.add(device.getAddress() + "\n" + device.getName());
        }

        final ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        // Only the list update is posted, so it runs on the main thread whichever thread calls
        // updateDeviceList.
        handler.post(new UpdateListTask(this, adapter));
    }

    // 接收扫描完成的广播接收器
    private BroadcastReceiver finishedReceiver = new FinishedReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置窗口标识
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // 检查蓝牙设备
        if (!adapter.isEnabled()) {
            // No receivers are registered on this path.
            finish();
        } else {
            // 注册蓝牙广播信息
            // 注册接收处理扫描完成事件的广播接收器
            IntentFilter filter = new IntentFilter(
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(finishedReceiver, filter);
            // 注册接收发现蓝牙设备事件的广播接收器
            filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(foundReceiver, filter);
            //显示进度条Dialog
            ScanDialogHelper.showProgressDialog(this, handler, "Scanning...",
                    timeoutTask, new ScanListener(this));
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position,long id) {
        // 返回选择的结果到列表界面
        Intent result = new Intent();
        result.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice) devices.get(position));

        setResult(RESULT_OK, result);
        String address = ((BluetoothDevice) devices.get(position)).getAddress();
        File file = new File(RootPaths.CONFIG_PATH);
        InputStream in = null;
        OutputStream o = null;
        try {
            // Without the config file the address is not saved, but the result is still set and
            // the activity still finishes.
            if (!file.exists()) {
            	Log.e(tag, "file is null and can not save the address.");
            } else {
            	in = new BufferedInputStream(new FileInputStream(RootPaths.CONFIG_PATH));
                // All existing properties are loaded before the output stream opens, because
                // opening it truncates the file. Only BLUETOOTH is then added or replaced.
                Properties p = new Properties();
                p.load(in);
                o = new FileOutputStream(RootPaths.CONFIG_PATH);
                p.setProperty("BLUETOOTH", address);
                p.store(o, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
	            if (in != null )
	            	in.close();
	            if (o != null)
					o.close();
             } catch (IOException e1) {
            	 e1.printStackTrace();
             }
        }
        // Runs on every path, including after a failed save.
        finish();
    }
}
