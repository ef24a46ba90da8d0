package app.callbacks;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.util.Log;

import com.lornevan.totalcontrol.USBService;
import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.uiautomator.bootstrap.ProxyHelper;

import app.accessibility.AccessibilityUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's client towards the PC (USBService.nativeClient): it posts packets bound for the PC
 * on the native path, and takes the sub-commands that the native process wraps in command 250.
 */
public final class ProtocolHandler {
    private static final String TAG = "USBService";
    public static ProtocolHandler instance;

    public final Context context;
    public final MaApplication app;
    public final ProxyHelper uiAutomator;
    public boolean foregroundCheck;
    public boolean topViewEnabled;
    public boolean keepScreenLight;

    public ProtocolHandler(Context context, MaApplication app) {
        this.context = context;
        this.app = app;
        this.uiAutomator = new ProxyHelper(app);
    }

    public static synchronized ProtocolHandler getInstance(Context context, MaApplication app) {
        if (instance == null) {
            instance = new ProtocolHandler(context, app);
        }
        return instance;
    }

    public void postBytes(byte[] data, int cmd, int len) {
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(data);
        postList(chunks, cmd, len);
    }

    /**
     * The chunks are joined in order into one body of len bytes (a null list or chunk adds
     * nothing) and sent as command cmd on the executor, so callers on the main thread never touch
     * the socket.
     */
    public void postList(List<byte[]> chunks, int cmd, int len) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(len, 0));
        if (chunks != null) {
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    body.write(chunk, 0, chunk.length);
                }
            }
        }
        MaApplication.submitBytes(1, cmd, 0, body.size() == 0 ? null : body.toByteArray());
    }

    /**
     * The sub-command id sits at bytes 4 to 7 of the sub-command.
     */
    public void handleSubCommand(byte[] subCommand) {
        byte[] idBytes = new byte[4];
        System.arraycopy(subCommand, 4, idBytes, 0, 4);
        Log.w(TAG, "### unhandled sub-command " + AccessibilityUtils.bytesToInt(idBytes));
    }

    public void sendStartApkResult(String packageName, boolean started) {
        Log.i(TAG, "start app " + packageName + ": " + started);
    }

    public JSONObject buildAppInfo(String packageName) {
        JSONObject info = new JSONObject();
        try {
            info.put("package_name", packageName);
        } catch (JSONException e) {
            Log.e(TAG, "buildAppInfo:", e);
        }
        return info;
    }

    /**
     * The apps used in the last day, most recent first; empty without usage access.
     */
    public Object getRecentApps(Context ctx) {
        JSONArray apps = new JSONArray();
        UsageStatsManager manager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager == null ? null : manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now);
        if (stats != null) {
            List<UsageStats> sorted = new ArrayList<>(stats);
            Collections.sort(sorted, new Comparator<UsageStats>() {
                @Override
                public int compare(UsageStats a, UsageStats b) {
                    return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
                }
            });
            for (UsageStats stat : sorted) {
                apps.put(buildAppInfo(stat.getPackageName()));
            }
        }
        return apps;
    }

    /**
     * Turning the keep-light state off also lets the screen wake lock go.
     */
    public void setKeepScreenLight(boolean keep) {
        keepScreenLight = keep;
        if (!keep && USBService.wakeLock != null && USBService.wakeLock.isHeld()) {
            USBService.wakeLock.release();
        }
    }

    /**
     * Starts a session from clean flags.
     */
    public void refreshState() {
        foregroundCheck = false;
        topViewEnabled = false;
        keepScreenLight = false;
    }
}
