package com.lornevan.totalcontrol.conf;

import android.os.Handler;
import android.view.KeyEvent;

import com.lornevan.totalcontrol.util.DeviceInfo;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Loads and saves this device's key map, <device>.key.conf, one property a key (KeyConfig.NAMES).
 * A key with no stored value gets Android's own code for it ("HomeKey" -> KEYCODE_HOME), or
 * stays empty when Android has none. Restoring the defaults drops the device file.
 */
public class KeyConfigManager {
	public final ConfFile conf;

	public KeyConfigManager(Handler handler) {
		conf = new ConfFile(handler, 2, new DeviceInfo().getDeviceName() + ".key.conf");
	}

	public KeyConfig load() {
		Properties p = conf.read(null);
		KeyConfig c = new KeyConfig();
		try {
			for (String name : KeyConfig.NAMES) {
				String value = p.getProperty(name);
				if (value == null) {
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + androidName(name));
					value = code > 0 ? String.valueOf(code) : "";
				}
				KeyConfig.class.getMethod("set" + name, String.class).invoke(c, value);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return c;
	}

	/** "VolumeDownKey" -> "VOLUME_DOWN", "Key1" -> "1", "EndCallKey" -> "ENDCALL". */
	static String androidName(String name) {
		if (name.startsWith("Key")) {
			return name.substring(3);
		}
		String base = name.substring(0, name.length() - 3);
		if (base.equals("EndCall")) {
			return "ENDCALL";
		}
		return base.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
	}

	public void save(KeyConfig c) {
		Properties p = new Properties();
		try {
			for (String name : KeyConfig.NAMES) {
				Method get = KeyConfig.class.getMethod("get" + name);
				Object value = get.invoke(c);
				p.setProperty(name, value == null ? "" : (String) value);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		conf.write(p);
	}

	public void restoreDefaults() {
		conf.restoreDefaults();
	}

	public String getSaveArgument() {
		return conf.getSaveArgument();
	}
}
