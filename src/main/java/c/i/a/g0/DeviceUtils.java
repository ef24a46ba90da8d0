package c.i.a.g0;

import android.util.Log;

import app.config.RuntimeConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** Reads one KEY=VALUE entry of a config file (a device path); "" when the file or key is missing. */
public class DeviceUtils {
	public static String getConfigValue(String logTag, String devicePath, String key) {
		Properties config = new Properties();
		try {
			InputStream in = new FileInputStream(RuntimeConfig.path(devicePath));
			try {
				config.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(logTag, "read " + key + " from " + devicePath, e);
		}
		return config.getProperty(key, "");
	}
}
