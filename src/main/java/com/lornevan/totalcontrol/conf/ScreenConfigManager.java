package com.lornevan.totalcontrol.conf;

import android.os.Handler;

import com.lornevan.totalcontrol.util.ConfigNameProvider;

import java.util.Properties;

/**
 * Loads and saves this device's <device>.fb.conf (default.fb.conf when there is none; ARGB8888
 * and touch mode 0 when neither exists). Restoring the defaults drops the device file.
 */
public class ScreenConfigManager {
	public final ConfFile conf;

	public ScreenConfigManager(Handler handler) {
		conf = new ConfFile(handler, 1, new ConfigNameProvider().getFileName());
	}

	public ScreenConfig load() {
		Properties p = conf.read("default.fb.conf");
		ScreenConfig c = new ScreenConfig();
		c.setBitsPerPixel(ConfFile.readInt(p, "BITS_PER_PIXEL", 32));
		c.setTranspOffset(ConfFile.readInt(p, "ALPHA_OFFSET", 24));
		c.setTranspLength(ConfFile.readInt(p, "ALPHA_LENGTH", 8));
		c.setRedOffset(ConfFile.readInt(p, "RED_OFFSET", 16));
		c.setRedLength(ConfFile.readInt(p, "RED_LENGTH", 8));
		c.setGreenOffset(ConfFile.readInt(p, "GREEN_OFFSET", 8));
		c.setGreenLength(ConfFile.readInt(p, "GREEN_LENGTH", 8));
		c.setBlueOffset(ConfFile.readInt(p, "BLUE_OFFSET", 0));
		c.setBlueLength(ConfFile.readInt(p, "BLUE_LENGTH", 8));
		c.setXres(p.getProperty("XRES", ""));
		c.setYres(p.getProperty("YRES", ""));
		c.setXresVirtual(p.getProperty("XRES_VIRTUAL", ""));
		c.setYresVirtual(p.getProperty("YRES_VIRTUAL", ""));
		c.setXoffset(p.getProperty("XOFFSET", "0"));
		c.setYoffset(p.getProperty("YOFFSET", "0"));
		c.setXreverse(p.getProperty("XREVERSE", "0"));
		c.setYreverse(p.getProperty("YREVERSE", "0"));
		c.setLineLength(p.getProperty("LINE_LENGTH", ""));
		c.setTouchMode(p.getProperty("TOUCHMODE", "0"));
		c.setKeyMode(p.getProperty("KEYMODE", "0"));
		c.setSleep(p.getProperty("SLEEP", ""));
		c.setSxmin(p.getProperty("SXMIN", ""));
		c.setSxmax(p.getProperty("SXMAX", ""));
		c.setSymin(p.getProperty("SYMIN", ""));
		c.setSymax(p.getProperty("SYMAX", ""));
		c.setTouchDev(p.getProperty("TOUCHDEV", ""));
		c.setSource(p.getProperty("SOURCE", "0"));
		return c;
	}

	public void save(ScreenConfig c) {
		Properties p = conf.read("default.fb.conf");
		p.setProperty("BITS_PER_PIXEL", String.valueOf(c.getBitsPerPixel()));
		p.setProperty("ALPHA_OFFSET", String.valueOf(c.getTranspOffset()));
		p.setProperty("ALPHA_LENGTH", String.valueOf(c.getTranspLength()));
		p.setProperty("RED_OFFSET", String.valueOf(c.getRedOffset()));
		p.setProperty("RED_LENGTH", String.valueOf(c.getRedLength()));
		p.setProperty("GREEN_OFFSET", String.valueOf(c.getGreenOffset()));
		p.setProperty("GREEN_LENGTH", String.valueOf(c.getGreenLength()));
		p.setProperty("BLUE_OFFSET", String.valueOf(c.getBlueOffset()));
		p.setProperty("BLUE_LENGTH", String.valueOf(c.getBlueLength()));
		p.setProperty("XRES", c.getXres());
		p.setProperty("YRES", c.getYres());
		p.setProperty("XRES_VIRTUAL", c.getXresVirtual());
		p.setProperty("YRES_VIRTUAL", c.getYresVirtual());
		p.setProperty("XOFFSET", c.getXoffset());
		p.setProperty("YOFFSET", c.getYoffset());
		p.setProperty("XREVERSE", c.getXreverse());
		p.setProperty("YREVERSE", c.getYreverse());
		p.setProperty("LINE_LENGTH", c.getLineLength());
		p.setProperty("TOUCHMODE", c.getTouchMode());
		p.setProperty("KEYMODE", c.getKeyMode());
		p.setProperty("SLEEP", c.getSleep());
		p.setProperty("SXMIN", c.getSxmin());
		p.setProperty("SXMAX", c.getSxmax());
		p.setProperty("SYMIN", c.getSymin());
		p.setProperty("SYMAX", c.getSymax());
		p.setProperty("TOUCHDEV", c.getTouchDev());
		p.setProperty("SOURCE", c.getSource());
		conf.write(p);
	}

	public void restoreDefaults() {
		conf.restoreDefaults();
	}

	public String getSaveArgument() {
		return conf.getSaveArgument();
	}
}
