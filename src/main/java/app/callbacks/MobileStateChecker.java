package app.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;
import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog2;
import com.lornevan.totalcontrol.root.MaApplication;

import app.comm.ControlSocket;
import app.config.RuntimeConfig;
import app.net.DispatchTask;

/**
 * 周期性检测 Mobile Agent 的连接状态，在连接建立或断开时更新服务和输入法状态。
 */
public final class MobileStateChecker implements Runnable {
    private static final String TAG = "USBService";

    public int lastState; // 存储最近一次的状态，初始为 0
    public final USBService service; // 持有外部类引用
    public boolean stopped = false; // 停止线程标志
    public boolean firstCheck = true; // 第一次判断
    public boolean recheckPending = false;
    public boolean inputMethodShown = false;

    public MobileStateChecker(USBService service) {
        this.service = service; // 绑定外部类实例
    }

    /**
     * Each pass resets the state to 0, sends the 276 query, and waits up to 2 s on connectHelper.
     * A notify ends the wait early; with no reply, 0 is read.
     */
    @Override
    public final void run() {
        int i = 0;
        while (!stopped) {
            // Check the state of mobile agent.
            if (service.connectHelper == null) {
                service.connectHelper = new ConnectState();
                service.connectHelper.state = 0;
            } else
                service.connectHelper.state = 0;
            synchronized (service.connectHelper) {
                try {
                    MaApplication.sendBytes(1, 276, 2, null);
                    service.connectHelper.wait(2000);
                } catch (Exception e) {
                    Log.e(TAG, "checkMAState:", e);
                }
            }
            int state0 = service.connectHelper.state;
            if (firstCheck) {
                firstCheck = false;
                lastState = state0;
                Log.i(TAG, "get Mobile Agent state " + state0);
            } else {
                // The verbose state line is logged about once every six passes.
                if (i > 5) {
                    if (RuntimeConfig.debugEnabled)
                        Log.i(TAG, "get Mobile Agent state " + state0 + " and current state " + lastState
                                + " and usb state of connection " + service.dynamicReceiver.connected);
                    i = 0;
                }
                ++i;
                // A changed state is accepted only after a second read. For example, last 3 and
                // then a read of 0 triggers a recheck after 2 s. If that read gives 0 again,
                // lastState becomes 0, and the second read is accepted whatever it is.
                if (state0 == lastState || recheckPending) {
                    recheckPending = false;
                    lastState = state0;
                } else {
                    recheckPending = true;
                    Log.i(TAG, "recheck Mobile-Agent state!");
                    if (state0 == 0) // 如果状态未被赋值，经过2秒钟进行下一次判断
                        try {
                            Thread.sleep(2000);
                            continue;
                        } catch (InterruptedException e) {
                            break;
                        }
                    else
                        continue;
                }
            }
            MaApplication.setSocketMode(lastState);
			if (lastState == 2 || lastState == 3) {
                // inputMethodShown marks that connect setup already ran. The broadcast repeats
                // only on the first connect or while InputMethodDialog2 is showing.
                if (!inputMethodShown || InputMethodDialog2.instance != null) { // 避免重复激活检测
                    Log.i(TAG, "Control mobile status when mobile is connecting.");
                    USBService.sendAppBroadcast(service.getApplication(), "broadcast.action.register.sms.listener");
                }
                inputMethodShown = true;
            }
            if (lastState == 3) {
                if (service.wakeUpReceiver == null) {
                    service.registerWakeUpReceiver2();
                }
            }
            // 当连接断开时
            if ((lastState == 0 || lastState == 1)
                    && !ControlSocket.getInstance(service.app, null).isConnected()) {
                service.app.lastMode = -1;
                if (inputMethodShown && InputMethodDialog.isSigmaDefaultInputMethod(service.getApplicationContext())) {
                    if (!service.dynamicReceiver.connected && (lastState == 0 || MaApplication.listenerModeLock.state == 0)) {
                        Log.i(TAG, "show change inputmethod dialog.");
                        Handler mHandlerTemp = new Handler(Looper.getMainLooper());
                        // The dialog is posted to the main looper because this loop runs on its
                        // own thread.
                        mHandlerTemp.post(new DispatchTask(this, 22));
                        InputMethodManager imm = (InputMethodManager) service.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showInputMethodPicker(); // 显示选择输入法对话框
                    } else
                        service.switchInputMethod(service.getApplicationContext(), false);
                }
                if (inputMethodShown) {
                    Log.i(TAG, "Restore mobile status when mobile connection broken.");
                    service.nativeClient.uiAutomator.restoreState(service.app); // 恢复状态
                    USBService.sendAppBroadcast(service.getApplication(), "broadcast.action.unregister.sms.listener");
                }
                inputMethodShown = false;
            }
            try {
                // Polls every 3 s. An interrupt ends the loop, just as setting stopped does.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
