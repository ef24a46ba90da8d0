package com.lornevan.totalcontrol.conf;

/** The framebuffer and touch config of this device (the keys of <device>.fb.conf). */
public class ScreenConfig {

	private int bitsPerPixel;

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public void setBitsPerPixel(int value) {
		bitsPerPixel = value;
	}

	private int transpOffset;

	public int getTranspOffset() {
		return transpOffset;
	}

	public void setTranspOffset(int value) {
		transpOffset = value;
	}

	private int transpLength;

	public int getTranspLength() {
		return transpLength;
	}

	public void setTranspLength(int value) {
		transpLength = value;
	}

	private int redOffset;

	public int getRedOffset() {
		return redOffset;
	}

	public void setRedOffset(int value) {
		redOffset = value;
	}

	private int redLength;

	public int getRedLength() {
		return redLength;
	}

	public void setRedLength(int value) {
		redLength = value;
	}

	private int greenOffset;

	public int getGreenOffset() {
		return greenOffset;
	}

	public void setGreenOffset(int value) {
		greenOffset = value;
	}

	private int greenLength;

	public int getGreenLength() {
		return greenLength;
	}

	public void setGreenLength(int value) {
		greenLength = value;
	}

	private int blueOffset;

	public int getBlueOffset() {
		return blueOffset;
	}

	public void setBlueOffset(int value) {
		blueOffset = value;
	}

	private int blueLength;

	public int getBlueLength() {
		return blueLength;
	}

	public void setBlueLength(int value) {
		blueLength = value;
	}

	private String xres;

	public String getXres() {
		return xres;
	}

	public void setXres(String value) {
		xres = value;
	}

	private String yres;

	public String getYres() {
		return yres;
	}

	public void setYres(String value) {
		yres = value;
	}

	private String xresVirtual;

	public String getXresVirtual() {
		return xresVirtual;
	}

	public void setXresVirtual(String value) {
		xresVirtual = value;
	}

	private String yresVirtual;

	public String getYresVirtual() {
		return yresVirtual;
	}

	public void setYresVirtual(String value) {
		yresVirtual = value;
	}

	private String xoffset;

	public String getXoffset() {
		return xoffset;
	}

	public void setXoffset(String value) {
		xoffset = value;
	}

	private String yoffset;

	public String getYoffset() {
		return yoffset;
	}

	public void setYoffset(String value) {
		yoffset = value;
	}

	private String xreverse;

	public String getXreverse() {
		return xreverse;
	}

	public void setXreverse(String value) {
		xreverse = value;
	}

	private String yreverse;

	public String getYreverse() {
		return yreverse;
	}

	public void setYreverse(String value) {
		yreverse = value;
	}

	private String lineLength;

	public String getLineLength() {
		return lineLength;
	}

	public void setLineLength(String value) {
		lineLength = value;
	}

	private String touchMode;

	public String getTouchMode() {
		return touchMode;
	}

	public void setTouchMode(String value) {
		touchMode = value;
	}

	private String keyMode;

	public String getKeyMode() {
		return keyMode;
	}

	public void setKeyMode(String value) {
		keyMode = value;
	}

	private String sleep;

	public String getSleep() {
		return sleep;
	}

	public void setSleep(String value) {
		sleep = value;
	}

	private String sxmin;

	public String getSxmin() {
		return sxmin;
	}

	public void setSxmin(String value) {
		sxmin = value;
	}

	private String sxmax;

	public String getSxmax() {
		return sxmax;
	}

	public void setSxmax(String value) {
		sxmax = value;
	}

	private String symin;

	public String getSymin() {
		return symin;
	}

	public void setSymin(String value) {
		symin = value;
	}

	private String symax;

	public String getSymax() {
		return symax;
	}

	public void setSymax(String value) {
		symax = value;
	}

	private String touchDev;

	public String getTouchDev() {
		return touchDev;
	}

	public void setTouchDev(String value) {
		touchDev = value;
	}

	private String source;

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		source = value;
	}
}
