package com.lornevan.totalcontrol.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Sets one KEY=VALUE line of a config file, replacing the key's line or adding it at the end. */
public class ConfigFileWriter {
	public static void writeValue(String logTag, String path, String key, String value) {
		List<String> lines = new ArrayList<String>();
		boolean found = false;
		File file = new File(path);
		try {
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().startsWith(key + "=")) {
							line = key + "=" + value;
							found = true;
						}
						lines.add(line);
					}
				} finally {
					reader.close();
				}
			}
			if (!found) {
				lines.add(key + "=" + value);
			}
			FileWriter writer = new FileWriter(file);
			try {
				for (String line : lines) {
					writer.write(line + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(logTag, "write " + key + " to " + path, e);
		}
	}
}
