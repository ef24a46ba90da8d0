package com.lornevan.totalcontrol.conf;

import android.os.Handler;
import android.util.Log;

import app.config.RuntimeConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A config file of the editor (KEY=VALUE properties) under /data/data/<pkg>/fbconf: loading tells
 * the editor's handler (ConfHandler.MSG_LOADED), saving asks it to offer the upload
 * (ConfHandler.MSG_SAVED with the config type), and the save argument sent to the native process
 * is the file's device path.
 */
public class ConfFile {
	public static final String DIR = "/data/data/com.lornevan.totalcontrol/fbconf/";
	public final Handler handler;
	public final int configType;
	public final String devicePath;

	public ConfFile(Handler handler, int configType, String fileName) {
		this.handler = handler;
		this.configType = configType;
		this.devicePath = DIR + fileName;
	}

	public File file() {
		return new File(RuntimeConfig.path(devicePath));
	}

	/** The stored properties, or the fallback file's when there is none; empty if neither can be read. */
	public Properties read(String fallbackName) {
		Properties config = new Properties();
		File file = file();
		if (!file.exists() && fallbackName != null) {
			file = new File(RuntimeConfig.path(DIR + fallbackName));
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				config.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d("===STConf===", "no config " + file);
		}
		handler.sendEmptyMessage(ConfHandler.MSG_LOADED);
		return config;
	}

	public void write(Properties config) {
		File file = file();
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				config.store(out, "");
			} finally {
				out.close();
			}
			handler.obtainMessage(ConfHandler.MSG_SAVED, configType, 0).sendToTarget();
		} catch (Exception e) {
			Log.e("===STConf===", "save " + file, e);
		}
	}

	public String getSaveArgument() {
		return devicePath;
	}

	public void restoreDefaults() {
		file().delete();
	}

	static int readInt(Properties config, String key, int defaultValue) {
		try {
			return Integer.parseInt(config.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
