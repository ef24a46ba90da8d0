package projection;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

import com.lornevan.totalcontrol.activity.dialog.InputMethodDialog;
import com.lornevan.totalcontrol.ap.activity.LocationActivity;
import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import app.device.DeviceUtil;

/**
 * Runs one command chosen by commandType. Most cases start an activity of this package through an
 * "am start" command passed to MaApplication.postCommand. Each static flag skips the launch when
 * that screen is already showing or the request was already made.
 */
public final class ShellCommandTask implements Runnable{
    public final Context context;
    public final int commandType;//命令类型 = 某个权限请求/ 测试启动MediaCodec/ 启动弹框等

    public ShellCommandTask(Context context, int type) {
        this.commandType = type;
        this.context = context;
    }
    @Override
    public void run() {
        Context context = this.context;
        switch (this.commandType){
            case 0://test_start
                try{
                    int width = DeviceUtil.getScreenWidth(context);
                    int height = DeviceUtil.getScreenHeight(context);
                    // The result goes into the static enabled flag; on an exception the flag keeps
                    // its old value.
                    boolean result = ProjectionServerConnection.testMediaCodec(context, width, height);
                    Log.i("ProjectionServerConnection", "MediaCodec support 1080: " +  result);
                    ProjectionServerConnection.enabled = result;
                }catch (Exception e){
                    Log.e("ProjectionServerConnection", "testMediaCodec:", e);
                }
                break;
            case 1://input method dialog
                if (!InputMethodDialog.isVisible){
                    Log.i("InputMethodDialog", "start InputMethodDialog by command.");
                    String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "activity.dialog.InputMethodDialog";
                    MaApplication.postCommand(27, 3000, s, false);
                }
                break;
            case 2:
                //进入位置请求页面
                if (!LocationActivity.isForeground) {
                    String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "ap.activity.LocationActivity";
                    MaApplication.postCommand(29, 3000, s, false);
                }
                break;
            case 3:
                // Asks the user to make this package the default SMS app. FLAG_ACTIVITY_NEW_TASK
                // is required because the context may not be an Activity.
                Intent mIntent1 = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                mIntent1.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent1);

                break;
            case 4:
                // Same screen, for the default SMS app saved before the restore.
                Intent mIntent2 = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                mIntent2.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getSharedPreferences("sigmaBackup", Context.MODE_PRIVATE).getString("defaultSmsApp", ""));
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent2);
                break;
            case 5:
                // 外部存储权限申请页面
                if (!PermissionEmptyActivity.storageRequested) {
                    Log.i("PermissionEmptyActivity", "start PermissionEmptyActivity with shell command.");
                    try{
                        // If posting the command throws, the request code is passed to
                        // recordRequest with 0.
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 303";
                        MaApplication.postCommand(24, 3000, s, false);
                    }catch (Exception e){
                        Log.e("PermissionEmptyActivity", "requestStoragePermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 303);
                    }
                }
                break;
            case 6:
                // 文件管理权限申请页面
                if (!PermissionEmptyActivity.manageFilesRequested) {
                    try{
                        Log.i("PermissionEmptyActivity", "start PermissionEmptyActivity with shell command.");
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 311";
                        MaApplication.postCommand(24, 3000, s, false);
                    }catch (Exception e){
                        Log.e("PermissionEmptyActivity", "requestManageAllFillAccessPermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 311);
                    }
                }
                break;
            case 7:
                // 短信电话通讯录申请页面
                if (!PermissionEmptyActivity.smsCallContactsRequested) {
                    Log.i("PermissionEmptyActivity", "start PermissionEmptyActivity with shell command.");
                    try{
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 308";
                        MaApplication.postCommand(24, 3000, s, false);
                    }catch (Exception e){
                        Log.e("PermissionEmptyActivity", "request_SMS_CALL_CONTACTS_PermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 308);
                    }
                }
                break;
            case 9:
                // 写通讯录权限申请页面
                if (!PermissionEmptyActivity.writeContactsRequested) {
                    Log.i("PermissionEmptyActivity", "start PermissionEmptyActivity with shell command.");
                    try{
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 304";
                        MaApplication.postCommand(24, 3000, s, false);
                    }catch (Exception e){
                        Log.e("PermissionEmptyActivity", "requestWriteContactsPermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 304);
                    }
                }
                break;
            // Handles every value not listed, including negatives and values above 9. Case 8 below
            // still matches its own label, since label order does not matter in a switch.
            default:
                if (!PermissionEmptyActivity.backupRequested) {
                    Log.i("PermissionEmptyActivity", "start PermissionEmptyActivity with shell command.");
                    try{
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 309";
                        MaApplication.postCommand(24, 3000, s, false);
                    }catch (Exception e){
                        Log.e("PermissionEmptyActivity", "requestWriteContactsPermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 309);
                    }
                }
                break;
            case 8:
                // 音频权限申请页面
                if (!PermissionEmptyActivity.audioRequested) {
                    try {
                        Log.i("PermissionEmptyActivity", "start activity with shell command.");
                        String s = "am start -n " + context.getPackageName() + "/" + context.getPackageName() + "." + "backupInfo.PermissionEmptyActivity --ei permission_request 302";
                        MaApplication.postCommand(24, 3000, s, false);
                    } catch (Exception e) {
                        Log.e("PermissionEmptyActivity", "requestAudioPermissionOutside:", e);
                        PermissionEmptyActivity.recordRequest(0, 302);
                    }
                }
                break;
        }

    }
}
