/*
 * Helpers for driving apps on the device: finding and launching apps by package name or label,
 * stopping them, reading the foreground package and polling for visible text. Most actions branch
 * on SocketServer.isATS(). One path works through the app context, intents and an accessibility
 * service; the other works through UiDevice shell commands and UiAutomation. ensureIndex builds
 * two shared maps, one from package to label plus PackageInfo and one from normalized label to
 * packages, which listInstalledApps and findPackagesByName read. launchApp and waitForText poll in
 * fixed steps until the expected package or text shows up or a time budget runs out.
 */
package app.apps;

import app.accessibility2.CommandRequest;
import app.accessibility2.DeviceHelper;
import app.settings.EventWaitState;

import android.app.ActivityManager;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;

import com.lornevan.uiautomator.bootstrap.BaseCommand;
import com.lornevan.uiautomator.bootstrap.Logger;
import com.lornevan.uiautomator.bootstrap.SocketServer;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scroll.ElementFinder;

public abstract class AppControl {

    /**
     * Monitor and shared state for the ATS path of forceStop, which sets packageName, clears
     * resultReceived, waits on this object, then reads and resets both fields.
     */
    public static final EventWaitState settingsWaiter = new EventWaitState();

    /**
     * Runs the text query "T:" + text through ElementFinder as an action command and parses the
     * returned data as JSON. It is true only when status is 0 and value.count is above zero. Any
     * failure, including a missing key in the reply, is logged and gives false.
     */
    static public boolean isTextVisible(String text) {
        try {
            BaseCommand cmder = new ElementFinder();
            JSONObject json = new JSONObject();
            json.put("cmd", "action");
            JSONObject element = new JSONObject();
            element.put("query", "T:" + text);
            json.put("params", element);
            String jsonStr = cmder.execute(new CommandRequest(json.toString(), null)).data.toString();
            JSONObject notes = new JSONObject(jsonStr);
            return notes.getInt("status") == 0 && notes.getJSONObject("value").getInt("count") > 0;
        } catch (Exception e) {
            Logger.error("getNotes", e);
        }
        return false;
    }

    /**
     * Both maps are filled completely by ensureIndex before being assigned, so a reader sees
     * either null or a finished map.
     */
    public static volatile Map<String, List<String>> findByNameCache;   // 规范化名 -> 包名列表（不可变 List）
    public static volatile Map<String, Pair<String,PackageInfo>> packageInfoMap;   // package -> packageinfo（不可变）

    /**
     * Set true only after both maps are assigned; because it is volatile, a thread that reads true
     * also sees the maps. It stays false when indexing fails, so the next ensureIndex call tries
     * again.
     */
    public static volatile boolean cacheReady = false;
    public static final Object cacheLock = new Object();

    /**
     * Builds the package and label indexes once and reports whether they are available. The check
     * outside the lock is a fast path. It is repeated inside the lock so that two threads racing
     * past it do not both enumerate packages.
     */
    static public boolean ensureIndex() {
        if (cacheReady && findByNameCache != null && packageInfoMap != null)
            return true;

        synchronized (cacheLock) {
            if (cacheReady && findByNameCache != null && packageInfoMap != null)
                return true;

            final PackageManager pm = DeviceHelper.getAppContext().getPackageManager();

            final List<PackageInfo> pkgs;
            try {
                // API 33 and later use the PackageInfoFlags overload; older levels use the
                // int-flags call.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    pkgs = pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0));
                } else {
                    pkgs = pm.getInstalledPackages(0);
                }
            } catch (SecurityException se) {
                Logger.warn("Package visibility restricted. Add <queries> or QUERY_ALL_PACKAGES. " + se);
                // On either failure nothing is published, so the index stays unbuilt and a later
                // call retries.
                return false;
            } catch (Exception e) {
                Logger.warn("Failed to enumerate packages: " + e);
                return false;
            }

            // 1) 初始化容量
            int n = pkgs != null ? pkgs.size() : 0;
            // Capacities scale with the package count: 200 packages give 50 label slots and 200
            // info slots, and an empty list still gets 8 and 16.
            int nameCap = Math.max(8, n / 4);
            int infoCap = Math.max(16, n);

            Map<String, List<String>> map = new HashMap<>(nameCap);
            Map<String, Pair<String,PackageInfo>> infoMap = new HashMap<>(infoCap);

            int addedNames = 0;

            // 2) 遍历并索引
            for (PackageInfo pi : pkgs) {
                if (pi == null) continue;
                try {
                    String pkg = pi.packageName;
                    if (pkg == null || pkg.isEmpty()) continue;

                    ApplicationInfo ai = pi.applicationInfo;
                    if (ai == null) continue;

                    // 获取应用名称
                    CharSequence labelCs = pm.getApplicationLabel(ai);
                    if (labelCs == null) {
                        Logger.debug("buildFindByNameCache: null label for " + pkg);
                        continue;
                    }
                    String originalName = labelCs.toString();
                    if (originalName.isEmpty()) continue;

                    // 保存包名 -> 元信息
                    infoMap.put(pkg, new Pair<>(originalName, pi));

                    // 规范化名称以统一匹配
                    String key = normalizeName(originalName);
                    // A package whose label normalizes to an empty string is still listed in
                    // infoMap; it is only left out of the name index.
                    if (key.isEmpty()) continue;

                    // Labels that normalize alike share one list. For example, apps labeled
                    // "Notes" and " NOTES" both land under "notes", in enumeration order.
                    List<String> list = map.get(key);
                    if (list == null) {
                        // 延迟创建，默认容量 2
                        list = new ArrayList<>(2);
                        map.put(key, list);
                    }
                    list.add(pkg);
                    addedNames++;
                } catch (Exception e) {
                    // A failure on one entry skips only that package; the rest are still indexed.
                    Logger.debug("Skip bad entry: " + e);
                }
            }

            // This counts name-index entries, not infoMap entries. With none, nothing is published
            // and false is returned.
            if (addedNames == 0) {
                Logger.warn("buildFindByNameCache: no entries indexed");
                return false;
            }

            // 3) 设为不可变
            for (Map.Entry<String, List<String>> e : map.entrySet()) {
                // Lists are wrapped before publishing so callers of findPackagesByName cannot
                // change the shared index contents.
                e.setValue(Collections.unmodifiableList(e.getValue()));
            }

            findByNameCache = Collections.unmodifiableMap(map);
            packageInfoMap = Collections.unmodifiableMap(infoMap);
            cacheReady = true; // 发布可见性
            return true;
        }
    }

    /**
     * Matches dot-separated runs of ASCII letters, digits and underscores. "com.example.app"
     * matches, while "com..app", "a b" and "x;y" do not, so a matching name carries no spaces or
     * shell characters.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");

    private static boolean isValidPackageName(String packageName) {
        return packageName != null && PACKAGE_NAME.matcher(packageName).matches();
    }

    /**
     * Stops an app. On ATS it opens the app's system details screen and waits up to 5 seconds on
     * settingsWaiter; the result is whatever resultReceived holds when the wait ends, by notify or
     * by timeout. Otherwise it runs am force-stop through UiDevice after checking the name against
     * PACKAGE_NAME.
     */
    static public boolean forceStop(String packageName) throws IOException {
        if (SocketServer.isATS()) {
            synchronized (settingsWaiter) {
                settingsWaiter.packageName = packageName;
                settingsWaiter.resultReceived = false;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", packageName, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DeviceHelper.getAppContext().startActivity(intent);

                // The wait releases the monitor while blocked. An interrupt is swallowed and ends
                // the wait early, and the result is read as it stands.
                try { settingsWaiter.wait(5000); } catch (InterruptedException ignored) {}
                boolean result = settingsWaiter.resultReceived;
                // Both fields are cleared before returning, so the next call starts with no
                // package and no result.
                settingsWaiter.packageName = null;
                settingsWaiter.resultReceived = false;
                return result;
            }
        } else {
            // The name is spliced into a shell command, so only names matching PACKAGE_NAME get
            // through.
            if (!isValidPackageName(packageName)) {
                Logger.warn("forceStop: invalid package name: " + packageName);
                return false;
            }
            UiDevice mDevice = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());
            // True is returned once the command has run; its output is not checked.
            mDevice.executeShellCommand("am force-stop " + packageName);
            return true;
        }
    }

    /**
     * The UiAutomation argument is used only off ATS, so null is accepted on ATS. Returns null
     * when there is no active window or its root has no package.
     */
    static public String getForegroundPackage(UiAutomation uiAutomation) {
        AccessibilityNodeInfo rootInActiveWindow;
        if (SocketServer.isATS()) {
            // On ATS the active-window root comes from the launcher object's accessibility
            // service.
            rootInActiveWindow = SocketServer.getLauncherObject().getAccessibilityService().getRootInActiveWindow();
        } else {
            rootInActiveWindow = uiAutomation.getRootInActiveWindow();
        }
        if (rootInActiveWindow != null && rootInActiveWindow.getPackageName() != null) {
            return rootInActiveWindow.getPackageName().toString();
        }
        return null;
    }

    /**
     * Looks for procName first as an exact process name among the running processes. It then looks
     * for it as a package name, matched case-insensitively against the base activity of each
     * running task. It is false when neither list has it.
     */
    static public boolean isProcessRunning(Context context, String procName){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList =am.getRunningAppProcesses();
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.processName.equals(procName)) {
                    return true;
                }
            }
        }
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(Integer.MAX_VALUE);
        if(taskInfoList != null) {
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.getPackageName().equalsIgnoreCase(procName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the index on demand and returns one JSON object per indexed package, holding its
     * package name, label and versionName. Order follows the HashMap and is unspecified. A
     * JSONException leaves that object partly filled, but it is still added.
     */
    static public JSONArray listInstalledApps() {
        if ((packageInfoMap == null || findByNameCache == null) && !ensureIndex())
            return new JSONArray();

        JSONArray array = new JSONArray();

        for (Map.Entry<String, Pair<String,PackageInfo>> entry : packageInfoMap.entrySet()) {
            JSONObject json = new JSONObject();
            try {
                json.put("package", entry.getKey());
                json.put("name", entry.getValue().first);
                json.put("version", entry.getValue().second.versionName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(json);
        }

        return array;
    }

    /**
     * Reads the index without building it, so null comes back until ensureIndex has succeeded. The
     * volatile fields are copied to locals so that the null check and the lookups use the same
     * maps.
     */
    static public List<String> findPackagesByName(String name) {
        Map<String,Pair<String,PackageInfo>> locInfoMap = packageInfoMap;
        Map<String, List<String>> locCache = findByNameCache;

        if (locInfoMap == null || locCache == null) {
            return null;
        }

        // The input is first tried as a package name: " Com.Example.App " becomes
        // "com.example.app" and, if that package is installed, it is the single result.
        String packageName = name.trim().toLowerCase(Locale.ROOT);
        if (locInfoMap.containsKey(packageName)) {
            return Collections.singletonList(packageName);
        } else {
            // 否则按“规范化名称”匹配
            String key = normalizeName(name);
            // Otherwise the input is matched by normalized label; a label with no match gives null
            // rather than an empty list.
            return locCache.get(key);
        }
    }

    /**
     * \p{M} covers every Unicode combining mark, not only Latin accents.
     */
    public static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");

    public static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Folds a label into a matching key. NFKC maps compatibility forms such as fullwidth letters
     * to plain ones, then the text is lowercased and trimmed. NFD then splits accented letters so
     * their marks can be stripped, and runs of whitespace become one space. Example: "Café  Notes"
     * becomes "café  notes", then "cafe  notes", then "cafe notes".
     */
    public static String normalizeName(String s) {
        // 名称规范化
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).trim()
                .replace('\u00A0', ' ')   // 不换行空格\uFF08NBSP\uFF09→普通空格
                .replace('\u3000', ' ');  // 全角空格

        // Decomposing after the NFKC step is what lets DIACRITICS remove accents: é becomes e plus
        // a combining acute, and only the mark is dropped.
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
        s = DIACRITICS.matcher(normalized).replaceAll("");

        return WHITESPACE.matcher(s).replaceAll(" ");
    }

    static public final Object indexLock = new Object();
    public static volatile long lastRefreshMillis = 0;

    /**
     * Starts an app by package name and reports whether it reached the foreground. On ATS it
     * starts the launch intent directly. When the package has none, it takes the first of the
     * package's activities sorted by display name, then polls the foreground package. Off ATS it
     * returns at once if the app is already in front; otherwise it runs am start for the launch
     * activity and polls the same way.
     */
    static public boolean launchApp(String name) {
        Logger.info("run package name: " + name);
        Context context = DeviceHelper.getAppContext();

        if (SocketServer.isATS()) {
            PackageManager pm = context.getPackageManager();
            Intent intent;

            intent = pm.getLaunchIntentForPackage(name);
            if (intent == null) {
                intent = new Intent();
                intent.setPackage(name);
                List<ResolveInfo> resolveinfoList = pm.queryIntentActivities(intent, 0);
                // Sorting by display name fixes which of the matching activities is taken as the
                // entry point.
                Collections.sort(resolveinfoList, new ResolveInfo.DisplayNameComparator(pm));
                if (resolveinfoList.size() > 0) {
                    try {
                        ResolveInfo resol = resolveinfoList.get(0);
                        ActivityInfo act = resol.activityInfo;
                        ComponentName name2 = new ComponentName(act.applicationInfo.packageName, act.name);
                        intent = new Intent("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.setComponent(name2);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.error("run package name(" + name + "):", e);
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            // Polls every 200 ms for up to 6000 ms, which is 30 checks; null is passed to
            // getForegroundPackage because the ATS branch there does not use it.
            long timeBudgetMs = 6000;
            String currentPackageName = null;
            while (timeBudgetMs > 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
                timeBudgetMs -= 200;

                currentPackageName = getForegroundPackage(null);
                if (currentPackageName != null && currentPackageName.equals(name)) {
                    break;
                }
            }
            // If polling is interrupted before the first check, currentPackageName is still null
            // and the result is false.
            return (currentPackageName != null && currentPackageName.equals(name));
        } else {
            try {
                UiDevice mDevice = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());
                UiAutomation uiAutomation = InstrumentationRegistry.getInstrumentation().getUiAutomation();

                String currentPackageName = getForegroundPackage(uiAutomation);
                Logger.info("current package name: " + currentPackageName);
                if (currentPackageName != null && currentPackageName.equals(name)) {
                    return true;
                }

                // The name reaches a shell command below, so a name failing PACKAGE_NAME is
                // treated as not found.
                Intent intent = isValidPackageName(name) ? context.getPackageManager().getLaunchIntentForPackage(name) : null;
                if (intent != null) {
                    // -W makes am wait for the launch to finish before returning; the component is
                    // the class that the launch intent resolves to.
                    String cmd = "am start -W -n " + name + "/"
                            + intent.resolveActivity(context.getPackageManager()).getClassName()
                            + " --activity-reorder-to-front";
                    Logger.debug("runApk: cmd: " + cmd);
                    String result = mDevice.executeShellCommand(cmd);
                    Logger.info("execute command result: " + result);

                    // Immediately check if the package is already on the foreground
                    currentPackageName = getForegroundPackage(uiAutomation);
                    if (currentPackageName != null && currentPackageName.equals(name)) {
                        Thread.sleep(200);
                        return true;
                    }

                    // After waiting up to 1 second for a window update from the package, polling
                    // runs every 200 ms for up to 6 seconds, so a slow launch can take about 7
                    // seconds beyond the am call.
                    mDevice.waitForWindowUpdate(name, 1000);
                    long timeBudgetMs = 6000;
                    while (timeBudgetMs > 0) {
                        Thread.sleep(200);
                        timeBudgetMs -= 200;

                        currentPackageName = getForegroundPackage(uiAutomation);
                        if (currentPackageName != null && currentPackageName.equals(name)) {
                            break;
                        }
                    }
                    Logger.info("after execute command the running package name: " + currentPackageName);
                    if (currentPackageName != null && currentPackageName.equals(name)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Logger.error("package name(" + name + ") can not be fond.");
                    return false;
                }
            } catch (Exception e) {
                // Any exception on this path, including an interrupt during the sleeps, is logged
                // and gives false.
                Logger.error("run package name(" + name + "):", e);
                return false;
            }
        }
    }

    /**
     * Checks for the text at once, then every 500 ms for up to 15 seconds, which is 30 further
     * checks, returning as soon as isTextVisible reports it. An interrupt during a sleep is thrown
     * to the caller.
     */
    public static boolean waitForText(String text) throws InterruptedException {
        if (isTextVisible(text)) {
            return true;
        } else {
            long timeBudgetMs = 15000;
            while (timeBudgetMs > 0) {
                Thread.sleep(500);
                timeBudgetMs -= 500;
                if (isTextVisible(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
