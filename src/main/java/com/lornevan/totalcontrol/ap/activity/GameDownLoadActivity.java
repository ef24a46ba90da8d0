/*
 * Asks the user to confirm downloading one game APK, queues it with the system DownloadManager and
 * opens the package installer when it finishes. onResume takes the name and URL from the urlInfo
 * JSON extra, stores the package name and version in the application's preferences and shows a
 * warning on mobile data. On confirm, downloadUrls is searched for the same URL. With no entry, or
 * with an entry whose download failed or vanished, a new download is queued and the screen closes;
 * an active or finished one only shows a toast. Each queued id is also recorded with its file path
 * in the static ActivityGames.downloadPaths, which DownloadReceiver reads to find the file to
 * install.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDownLoadActivity extends BaseActivity implements View.OnClickListener {

    public Button cancelButton;
    public Button confirmButton;
    public TextView infoText;
    public TextView warnText;
    public DownloadReceiver downloadReceiver=null;
    /**
     * Default target, used until onResume reads an apkUrl from urlInfo.
     */
    public String apkUrl = "http://down.s.qq.com/download/1106467070/apk/10014447_com.tencent.tmgp.pubgmhd.apk";
    /**
     * While empty, no title or description is set on the download request.
     */
    public String apkName = "";
    /**
     * Maps each download id to its source URL for downloads queued by this instance. It is used to
     * detect a repeat request and to ignore completion broadcasts for other ids.
     */
    public Map<Long,String> downloadUrls=new HashMap<Long,String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_apk_download);
        cancelButton = (Button) findViewById(R.id.game_apk_download_cancel);
        confirmButton = (Button) findViewById(R.id.game_apk_download_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        warnText = (TextView) findViewById(R.id.apk_download_warn);
        infoText = (TextView) findViewById(R.id.apk_download_info);

        // The receiver is the application's, because the screen finishes as soon as a download
        // is queued: it stays until that download completes.
        downloadReceiver=new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // A completion triggers the install; a notification click reopens this screen.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(downloadReceiver, filter);

    }


    @SuppressLint("NewApi")
    public final void startDownload(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();// 表示允许MediaScanner扫描到这个文件，默认不允许
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.addRequestHeader("User-Agent", "Chrome Mozilla/5.0");
        request.setVisibleInDownloadsUi(true);
        request.setAllowedOverRoaming(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        //设置文件保存的路径和文件名
        String filename = "game_"+System.currentTimeMillis()+".apk";
        // The title and description are added only when onResume has supplied a name.
        if (!"".equals(apkName)){
            request.setTitle(apkName);
            request.setDescription(getString(R.string.text_game_download_begining));
        }
        // The timestamp in the file name makes each download's file distinct, so a retry never
        // reuses an earlier file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,filename);
        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        //download order return -->downloadId
        long downloadId=manager.enqueue(request);
        // Both maps are filled after enqueue because the id is only known then. The stored path is
        // the public Downloads folder plus the file name given to the request.
        ActivityGames.downloadPaths.put(downloadId,Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator+filename);
        downloadUrls.put(downloadId,url);

        // Logs every tracked id and path, including those added by other instances.
        for (Long key : ActivityGames.downloadPaths.keySet()) {
            Log.i("GameDownLoadActivity","downloadPath--"+key + ":" + ActivityGames.downloadPaths.get(key));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game_apk_download_cancel:
                finish();
                break;
            case R.id.game_apk_download_confirm:
                // The search stops at the first id whose stored URL equals the target; -1 means
                // none was found.
                String url = apkUrl;
                Iterator it =downloadUrls.keySet().iterator();
                Long key=-1L;
                while (it.hasNext()){
                    Long k=(Long)it.next();
                    String v1=downloadUrls.get(k);
                    if (v1.equals(url)){
                        key=k;
                        break;
                    }
                }
                // key is unboxed here, so the comparison is by value.
                if (key==-1){
                    startDownload(url);
                    Toast.makeText(GameDownLoadActivity.this, getString(R.string.text_game_download_start), Toast.LENGTH_SHORT).show();
                    finish();
                }else if (isDownloadInProgress(key)) {
                    //已点击下载
                    Toast.makeText(this, getResources().getString(R.string.text_game_download_started), Toast.LENGTH_SHORT).show();
                }else {
                    //下载失败或没有下载记录
                    startDownload(url);
                    Toast.makeText(GameDownLoadActivity.this, getString(R.string.text_game_download_start), Toast.LENGTH_SHORT).show();
                    finish();

                    // finish() only marks the screen to close, so this pruning still runs. Every
                    // id that is not pending, running, paused or successful is removed from both
                    // maps; the download just queued normally reports pending and is kept.
                    Map<Long,String> urls= downloadUrls;
                    if (urls.size()>0){
                        // Ids are collected first and removed afterwards, because removing while
                        // iterating keySet would throw ConcurrentModificationException.
                        ArrayList<Long> intKeyList = new ArrayList<Long>();
                        for (Long downloadId : urls.keySet()){
                            if(!isDownloadInProgress(downloadId)){
                                intKeyList.add(downloadId);
                            }
                        }
                        if(intKeyList.size()>0){
                            for(Long downloadId:intKeyList){
                                urls.remove(downloadId);
                                ActivityGames.downloadPaths.remove(downloadId);
                            }
                        }
                    }
                }
                break;
        }
    }



    @Override
    public void onResume() {
        // Read on every resume, and onNewIntent replaces the intent, so a new request sent to a
        // running screen is picked up here.
        String uinfo=getIntent().getStringExtra("urlInfo");
        Log.i("GameDownLoadActivity",String.valueOf(uinfo));
        // Without urlInfo the screen keeps the default apk.
        if (uinfo != null) try {
            JSONObject jsonObject=new JSONObject(uinfo);
            // apkName arrives URL-encoded and is decoded as UTF-8. getString throws if a key is
            // missing, so fields assigned before it keep their new values: with iconUrl absent,
            // apkName and apkUrl change but the info text and preferences do not.
            apkName = URLDecoder.decode(jsonObject.getString("apkName"),"utf-8");
            apkUrl = jsonObject.getString("apkUrl");
            String apkPackageName = jsonObject.getString("apkPackageName");
            String apkIcon = jsonObject.getString("iconUrl");
            String tgVersion=jsonObject.getString("tgVersion");
            infoText.setText("["+apkName+"]\n"+getString(R.string.text_game_download_info));
            ((MaApplication)this.getApplication()).getPrefsEditor().putString("apk_package_name", apkPackageName).commit();
            ((MaApplication)this.getApplication()).getPrefsEditor().putString("tg_pc_version", tgVersion).commit();
            Log.i("GameDownLoadActivity","apkName:"+apkName+"--apkUrl:"+apkUrl+"--iconUrl:"+apkIcon);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "URL信息格式错误", Toast.LENGTH_LONG).show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(this, "URL信息格式错误", Toast.LENGTH_LONG).show();
        }

        // The warning shows only when the active network is available and is mobile.
        if (isNetworkConnected(this) && isMobileNetwork(this)) {
            warnText.setVisibility(View.VISIBLE);
        } else {
            warnText.setVisibility(View.GONE);
        }
        Log.i("GameDownLoadActivity","isWarnShow......isNetworkConnected:"+isNetworkConnected(this) +"---isMobile:"+isMobileNetwork(this));
        super.onResume();
    }


    @SuppressLint("NewApi")
    public boolean isDownloadInProgress(Long downloadId){
        // Queries this one id. It returns true for pending, running, paused or successful, so a
        // finished download also counts, and false for failed, for an id with no row and for a
        // null cursor.
        DownloadManager downloadManager=(DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE) ;
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query.setFilterById(downloadId.longValue()));
        if (cursor!= null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_PENDING == status || DownloadManager.STATUS_RUNNING == status || DownloadManager.STATUS_PAUSED == status || DownloadManager.STATUS_SUCCESSFUL == status ) {
                        return true;
                    }
                    if (DownloadManager.STATUS_FAILED == status){
                        return false;
                    }
                }
            } finally {
                // The cursor is closed on every path, including the early returns.
                cursor.close();
            }
        }
        return false;
    }



    /**
     * 判断是否为移动网络
     *
     * @param context
     * @return
     */
    public boolean isMobileNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only the active network is checked; with none, this and isNetworkConnected both return
        // false.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }

    /**
     * 判断网络是否连接
     *
     * @param context
     * @return
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isAvailable();
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // While downloads are tracked, the receiver stays registered on the application context so
        // their completion can still start the install.
        if (downloadReceiver!=null && downloadUrls.isEmpty()){
            getApplicationContext().unregisterReceiver(downloadReceiver);
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so that the following onResume parses its urlInfo instead of the
        // old one.
        setIntent(intent);
    }


    public class DownloadReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent== null){
                return;
            }
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
                long downloadCompletedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                // Completions for ids this instance did not queue are ignored.
                if (!downloadUrls.containsKey(downloadCompletedId)) {
                    return;
                }
                // When the screen is closing, the receiver unregisters itself on the first of its
                // downloads to complete.
                if (isFinishing()) {
                    context.getApplicationContext().unregisterReceiver(this);
                }
                String path = ActivityGames.downloadPaths.get(downloadCompletedId);
                Intent install = new Intent(Intent.ACTION_VIEW);
                Uri apkUri = null;
                // Nothing is opened when the path is unknown or the file is gone.
                if (path!=null && new File(path).exists()){
                    // From Android N, file URIs cannot be passed to other apps, so the file goes
                    // through FileProvider with the package name as authority and a read grant.
                    // Older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                        File apkFile = new File(path);
                        // NEW_TASK is needed because the context here is the application context,
                        // not an activity.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        apkUri=FileProvider.getUriForFile(context,GameDownLoadActivity.this.getPackageName(),apkFile);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }else {
                        apkUri = Uri.parse("file://" + path);
                        if (null==apkUri) {
                            return;
                        }
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    install.setDataAndType(apkUri,"application/vnd.android.package-archive");
                    context.startActivity(install);
                }
            }else{
                // Any other action is a notification click: reopen this screen with the same
                // urlInfo extra.
                Toast.makeText(context, "正在下载，请稍候...", Toast.LENGTH_SHORT).show();
                Intent intentDownLoad=new Intent(context,GameDownLoadActivity.class);
                intentDownLoad.putExtra("urlInfo", getIntent().getStringExtra("urlInfo"));
                startActivity(intentDownLoad);
            }
        }

    }


}
