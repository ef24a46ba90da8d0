/*
 * Hosts a WebView showing a bundled games page and turns downloads started in that page into
 * system DownloadManager jobs whose APK is offered for install when done. A download request is
 * matched by URL against the static id maps: unknown or finished ones get a confirm dialog,
 * running ones only a toast. On confirm, startDownload enqueues the job and records its id with
 * both the URL and the target path. DownloadCompleteReceiver later looks up that path by id to
 * launch the package installer. Without a network, the WebView is swapped for an error page with a
 * refresh button.
 */
package com.lornevan.totalcontrol.ap.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lornevan.totalcontrol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityGames extends BaseActivity {

	public WebView webView;
	public WebSettings webSettings;

	public LinearLayout errorPage;
	public LinearLayout refreshButton;
	public ImageView refreshIcon;

	/**
	 * Starts false for each new instance, so the WebView setup below runs on every onCreate; from
	 * then on it is true, which lets the refresh button reload.
	 */
	public boolean pageInitialized = false;

	/**
	 * True when the current page counts as the index, in which case Back leaves the activity
	 * instead of going back in web history.
	 */
	public boolean onIndexPage;

    /**
     * Both maps are keyed by DownloadManager id and are static, so they outlive this activity but
     * are lost when the process ends; downloadUrls backs the duplicate check and downloadPaths the
     * install step.
     */
    public static HashMap<Long, String> downloadUrls = new HashMap<Long, String>();
    public static HashMap<Long, String> downloadPaths = new HashMap<Long, String>();

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentViewNoTitle(R.layout.games_layout);
		// 修復軟鍵盤遮擋以Activity的EditText
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		webView = (WebView) findViewById(R.id.webView);

		errorPage = (LinearLayout) findViewById(R.id.webview_error_page);
		refreshButton = (LinearLayout) findViewById(R.id.webview_refresh);
		refreshIcon = (ImageView) findViewById(R.id.webview_refresh_iv);

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner starts on every tap, but the page is only shown again and reloaded
				// when a network is available.
				Animation a = AnimationUtils.loadAnimation(
						ActivityGames.this, R.anim.rotate);
				a.setInterpolator(new LinearInterpolator());
				refreshIcon.startAnimation(a);
				if (isNetworkAvailable(ActivityGames.this)) {
					webView.setVisibility(View.VISIBLE);
					errorPage.setVisibility(View.GONE);
					if (pageInitialized) {
						webView.loadUrl("file:///android_asset/www/dist/index.html");
					}
				}
			}
		});

		if (!pageInitialized) {

			pageInitialized = true;

			webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// LOAD_CACHE_ELSE_NETWORK serves cached resources even when stale and only goes to the
			// network when nothing is cached.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			String appCachePath = this.getApplicationContext()
					.getDir("cache", Context.MODE_PRIVATE).getPath();
			webSettings.setAppCachePath(appCachePath);
			webSettings.setAllowFileAccess(true);
			webSettings.setAppCacheEnabled(true);

			webSettings.setUseWideViewPort(false);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			String newUA = "User-Agent,Mozilla/5.0 (Windows NT 6.3; Win64; x64) "
					+ "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36";
			webSettings.setUserAgentString(newUA);

			webView.setDownloadListener(new DownloadStartListener());
			// Exposes this activity to page scripts under the name webViewSetting.
			webView.addJavascriptInterface(this, "webViewSetting");
			webView.setWebViewClient(new WebViewClient() { // 隨時監听頁面加載

						@Override
						public void onPageFinished(WebView view, String url) {
							onIndexPage = countMatches(url, "index") > 1;
							super.onPageFinished(view, url);

						}
					});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
			});
		}
		webView.loadUrl("file:///android_asset/www/dist/index.html");
		// Set right after loadUrl, which loads asynchronously, so onPageFinished later overwrites
		// this value.
		onIndexPage = true;

		// 註冊下載器
		DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		// Notification clicks also reach the receiver, where any action other than completion
		// shows a waiting toast.
		filter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");

		registerReceiver(receiver, filter);

	}

    @Override
	public void onPause() {

	    super.onPause();
		ActivityState.inBackground = true;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Rechecked on every resume, so returning with the network gone shows the error page and
		// returning with it back shows the WebView.
		if (!isNetworkAvailable(ActivityGames.this)) {
			webView.setVisibility(View.GONE);
			errorPage.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
			errorPage.setVisibility(View.GONE);
		}
		ActivityState.inBackground = false;
    }

	public class DownloadStartListener implements DownloadListener {

		public DownloadStartListener() {

		}

		@Override
		public void onDownloadStart(String URL, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {


			// Minus one means this URL has no recorded download in the current process.
			Long downloadId = findDownloadIdByUrl(ActivityGames.this,URL);
			if (downloadId.longValue() == -1) {
				DownloadConfirmDialog dialog = new DownloadConfirmDialog(
						ActivityGames.this, URL, contentDisposition, mimetype);
				// show comes first because Dialog.onCreate, which binds warnText, runs during the
				// first show; calling updateWarningVisibility earlier would find warnText null.
				dialog.show();
				dialog.updateWarningVisibility();
			} else {
				if (!isDownloadRunning(downloadId)) {
					DownloadConfirmDialog dialog = new DownloadConfirmDialog(
							ActivityGames.this, URL, contentDisposition,
							mimetype);
					dialog.show();
					dialog.updateWarningVisibility();
					// A recorded download that is no longer running gets a new dialog, and
					// finished entries are dropped from both maps so the URL can be recorded
					// afresh.
					clearFinishedDownloads(ActivityGames.this,downloadUrls);
				} else {
					Toast.makeText(
							ActivityGames.this,
							getResources().getString(
									R.string.text_game_download_started),
							Toast.LENGTH_SHORT).show();

				}
			}

		}
	}

	public class DownloadConfirmDialog extends Dialog implements
			android.view.View.OnClickListener {

		public Context context;
		public Button confirmButton;
		public Button cancelButton;
		public TextView warnText;

		public String url, contentDisposition, mimetype;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_game_apk_download);
			setCanceledOnTouchOutside(false);
			confirmButton = (Button) findViewById(R.id.game_apk_download_confirm);
			confirmButton.setOnClickListener(this);
			cancelButton = (Button) findViewById(R.id.game_apk_download_cancel);
			cancelButton.setOnClickListener(this);
			warnText = (TextView) findViewById(R.id.apk_download_warn);

		}

		public DownloadConfirmDialog(Context context, String url,
				String contentDisposition, String mimetype) {

			super(context, R.style.MyDialog);
			this.context = context;
			this.url = url;
			this.contentDisposition = contentDisposition;
			this.mimetype = mimetype;
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.game_apk_download_confirm:

				// Confirm has no break and falls through to the cancel case, so it also dismisses
				// the dialog after queuing.
				queueDownload(ActivityGames.this, url, contentDisposition,
						mimetype);
				Toast.makeText(
						context,
						ActivityGames.this.getResources().getString(
								R.string.text_game_download_start),
						Toast.LENGTH_SHORT).show();

			case R.id.game_apk_download_cancel:
				this.dismiss();
				break;
			default:
				break;
			}
		}

		public void updateWarningVisibility() {

			// The warning shows only when a network is available and the active one is mobile
			// data; Wi-Fi, other types or no network hide it.
			boolean warn = false;
			if (isNetworkAvailable(context)) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
					warn = true;
				}
			}
			warnText.setVisibility(warn ? View.VISIBLE : View.GONE);

		}

	}


	/**
	 * 開始緩存apk
	 * 
	 * @param context
	 * @param URL
	 * @param contentDisposition
	 * @param mimetype
	 */
	public static void queueDownload(ActivityGames context, String URL,
			String contentDisposition, String mimetype) {

		// Only the URL and mime type are forwarded to the instance method startDownload.
		context.startDownload(URL,mimetype);
	}

	/**
	 * 遍歷包含url_key的字符為key的個數
	 * 
	 * @param url
	 * @param key
	 * @return
	 */
	public static int countMatches(String url, String key) {

		// The key is compiled as a regular expression, so metacharacters in it are not literal;
		// matches are counted without overlap, so index in a/index/index.html gives 2.
		String regex = key;
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);
		int i = 0;
		while (m.find()) {
			i++;
		}
		return i;
	}

	/**
	 * 判斷網絡是否連接
	 */
	public static boolean isNetworkAvailable(Context context) {

		// Returns false for a null context or when there is no active network.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

    /**
     * 下載完成通知
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
                        .equals(action)) {

                    // -1 is the fallback when the broadcast carries no id, and it finds no path.
                    long reference = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager manager = (DownloadManager) context
                            .getSystemService(DOWNLOAD_SERVICE);

                    String path = downloadPaths.get(reference);
                    String mimeString = manager
                            .getMimeTypeForDownloadedFile(reference);

                    if (mimeString != null && mimeString.length() == 0) {
                    }
                    Intent intentToInstall = new Intent(
                            Intent.ACTION_VIEW);
                    // A null path means the id was not queued by startDownload in this process or
                    // has been cleared, so no installer is started.
                    if (path != null) {

                        File installFile = new File(path);
                        // 若文件已被删除，不再处理
                        if (!installFile.exists()) {
                            return;
                        }

                        Uri downloadFileUri = null;

                        // From API 24 a file URI cannot be handed to another app, so a
                        // FileProvider content URI is used with read permission granted; the
                        // provider authority used is the package name.
                        if (Build.VERSION.SDK_INT >= 24) {// 判读版本是否在7.0以上
                            // setFlags replaces all flags, so it has to run before addFlags adds
                            // the read grant.
                            intentToInstall
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            downloadFileUri = FileProvider.getUriForFile(context,
                                    ActivityGames.this.getPackageName(), installFile);

                            intentToInstall
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            // Older versions use a plain file URI; NEW_TASK is set in both
                            // branches.
                            downloadFileUri = Uri.parse("file://" + path);
                            if (downloadFileUri == null) {
                                return;
                            }
                            intentToInstall
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // 设置安装的文件路径，并创建一个内容URI，以匹配FileProvider
                        intentToInstall
                                .setDataAndType(downloadFileUri,
                                        "application/vnd.android.package-archive");
                        context.startActivity(intentToInstall);
                    }
                } else {
                    Toast.makeText(
                            context,
                            getString(R.string.text_game_download_waiting),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back steps through web history unless the current page counts as the index or there
            // is no history, in which case the activity handles it normally.
            if (!onIndexPage && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
				return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
	public final void startDownload(String URL,String mimetype) {

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
		// 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
		request.allowScanningByMediaScanner();
		// 設置下載時通知欄顯示
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Metered, roaming, mobile and Wi-Fi transfers are all allowed, so the download is not
		// held back waiting for Wi-Fi.
		request.setAllowedOverMetered(true);
		request.setMimeType(mimetype);
		request.addRequestHeader("User-Agent", "Chrome Mozilla/5.0");
		request.setVisibleInDownloadsUi(true);
		request.setAllowedOverRoaming(true);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		// A millisecond timestamp in the name keeps successive downloads from sharing a file.
		String fileName = "game_" + System.currentTimeMillis() + ".apk";
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		long reference = downloadManager.enqueue(request);// 開始下載
		// The path is built from the same public Downloads directory and file name given to the
		// request, so the receiver opens the file this request targets.
		downloadPaths.put(reference, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File
						.separator + fileName);
		downloadUrls.put(reference,URL);
		for(Long key : downloadPaths.keySet()){
			Log.i("ActivityGames", "downloadPath--"+key+":"+downloadPaths.get(key));
		}

	}

	@SuppressLint("NewApi")
	public boolean isDownloadRunning(Long id) {

		DownloadManager manager_download = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = manager_download
				.query(new DownloadManager.Query().setFilterById(id.longValue()));

		if (cursor != null && cursor.moveToFirst()) {
			int status = cursor.getInt(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

			// Paused, pending and running count as in progress; successful, failed, or a query
			// that returns no row count as not running.
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				return true;

			case DownloadManager.STATUS_SUCCESSFUL: {
				return false;
			}
			case DownloadManager.STATUS_FAILED: {
				return false;
			}
			}
			cursor.close();
		}
		return false;
	}

	public static Long findDownloadIdByUrl(ActivityGames context,String url){
		// A linear scan that returns the first id whose recorded URL matches, or -1 when none
		// does.
		Long retDownId = -1L;
		for(Long downId : downloadUrls.keySet()){
			if(downloadUrls.get(downId).equals(url)){
				retDownId = downId;
				break;
			}
		}
		return retDownId;
	}

	private static void clearFinishedDownloads(ActivityGames context,HashMap<Long,String> downloads){
		if(downloads.size()>0 ){
			// Ids are collected first and removed afterwards, because removing from a HashMap
			// while iterating its keySet would throw ConcurrentModificationException.
			ArrayList<Long> keys = new ArrayList<Long>();
			for(Long key : downloads.keySet()){
				if(!context.isDownloadRunning(key)){
					keys.add(key);
				}
			}
			if(keys.size()>0){
				for(Long key : keys){
					downloads.remove(key);
					// Each cleared id is removed from downloadPaths too, so a completion broadcast
					// arriving later for it finds no path.
					downloadPaths.remove(key);
				}
			}
		}
	}
}
