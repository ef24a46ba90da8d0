package com.lornevan.totalcontrol.conf;

/** The key map: the key code typed or captured for each phone key, as text. */
public class KeyConfig {
	/** The property names, in the editor order. */
	public static final String[] NAMES = {
			"HomeKey", "MenuKey", "VolumeDownKey", "VolumeUpKey", "PowerKey", "CallKey", "EndCallKey", "CameraKey", "DpadCenterKey", "DpadUpKey", "DpadDownKey", "DpadLeftKey", "DpadRightKey", "GraveKey", "Key1", "Key2", "Key3", "Key4", "Key5", "Key6", "Key7", "Key8", "Key9", "Key0", "KeyQ", "KeyW", "KeyE", "KeyR", "KeyT", "KeyY", "KeyU", "KeyI", "KeyO", "KeyP", "BackslashKey", "KeyA", "KeyS", "KeyD", "KeyF", "KeyG", "KeyH", "KeyJ", "KeyK", "KeyL", "DelKey", "KeyZ", "KeyX", "KeyC", "KeyV", "KeyB", "KeyN", "KeyM", "SoftRightKey", "SearchKey", "PoundKey", "StarKey", "LeftBracketKey", "RightBracketKey", "SemicolonKey", "ApostropheKey", "CommaKey", "PeriodKey", "SlashKey", "EnterKey", "AltLeftKey", "AltRightKey", "ShiftLeftKey", "ShiftRightKey", "TabKey", "SpaceKey", "ExplorerKey", "EnvelopeKey", "MinusKey", "EqualsKey", "AtKey", "ModeChangeKey", "LockKey", "BrowseKey", "BackKey"};

	private String homeKey;

	public String getHomeKey() {
		return homeKey;
	}

	public void setHomeKey(String value) {
		homeKey = value;
	}

	private String menuKey;

	public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String value) {
		menuKey = value;
	}

	private String volumeDownKey;

	public String getVolumeDownKey() {
		return volumeDownKey;
	}

	public void setVolumeDownKey(String value) {
		volumeDownKey = value;
	}

	private String volumeUpKey;

	public String getVolumeUpKey() {
		return volumeUpKey;
	}

	public void setVolumeUpKey(String value) {
		volumeUpKey = value;
	}

	private String powerKey;

	public String getPowerKey() {
		return powerKey;
	}

	public void setPowerKey(String value) {
		powerKey = value;
	}

	private String callKey;

	public String getCallKey() {
		return callKey;
	}

	public void setCallKey(String value) {
		callKey = value;
	}

	private String endCallKey;

	public String getEndCallKey() {
		return endCallKey;
	}

	public void setEndCallKey(String value) {
		endCallKey = value;
	}

	private String cameraKey;

	public String getCameraKey() {
		return cameraKey;
	}

	public void setCameraKey(String value) {
		cameraKey = value;
	}

	private String dpadCenterKey;

	public String getDpadCenterKey() {
		return dpadCenterKey;
	}

	public void setDpadCenterKey(String value) {
		dpadCenterKey = value;
	}

	private String dpadUpKey;

	public String getDpadUpKey() {
		return dpadUpKey;
	}

	public void setDpadUpKey(String value) {
		dpadUpKey = value;
	}

	private String dpadDownKey;

	public String getDpadDownKey() {
		return dpadDownKey;
	}

	public void setDpadDownKey(String value) {
		dpadDownKey = value;
	}

	private String dpadLeftKey;

	public String getDpadLeftKey() {
		return dpadLeftKey;
	}

	public void setDpadLeftKey(String value) {
		dpadLeftKey = value;
	}

	private String dpadRightKey;

	public String getDpadRightKey() {
		return dpadRightKey;
	}

	public void setDpadRightKey(String value) {
		dpadRightKey = value;
	}

	private String graveKey;

	public String getGraveKey() {
		return graveKey;
	}

	public void setGraveKey(String value) {
		graveKey = value;
	}

	private String key1;

	public String getKey1() {
		return key1;
	}

	public void setKey1(String value) {
		key1 = value;
	}

	private String key2;

	public String getKey2() {
		return key2;
	}

	public void setKey2(String value) {
		key2 = value;
	}

	private String key3;

	public String getKey3() {
		return key3;
	}

	public void setKey3(String value) {
		key3 = value;
	}

	private String key4;

	public String getKey4() {
		return key4;
	}

	public void setKey4(String value) {
		key4 = value;
	}

	private String key5;

	public String getKey5() {
		return key5;
	}

	public void setKey5(String value) {
		key5 = value;
	}

	private String key6;

	public String getKey6() {
		return key6;
	}

	public void setKey6(String value) {
		key6 = value;
	}

	private String key7;

	public String getKey7() {
		return key7;
	}

	public void setKey7(String value) {
		key7 = value;
	}

	private String key8;

	public String getKey8() {
		return key8;
	}

	public void setKey8(String value) {
		key8 = value;
	}

	private String key9;

	public String getKey9() {
		return key9;
	}

	public void setKey9(String value) {
		key9 = value;
	}

	private String key0;

	public String getKey0() {
		return key0;
	}

	public void setKey0(String value) {
		key0 = value;
	}

	private String keyQ;

	public String getKeyQ() {
		return keyQ;
	}

	public void setKeyQ(String value) {
		keyQ = value;
	}

	private String keyW;

	public String getKeyW() {
		return keyW;
	}

	public void setKeyW(String value) {
		keyW = value;
	}

	private String keyE;

	public String getKeyE() {
		return keyE;
	}

	public void setKeyE(String value) {
		keyE = value;
	}

	private String keyR;

	public String getKeyR() {
		return keyR;
	}

	public void setKeyR(String value) {
		keyR = value;
	}

	private String keyT;

	public String getKeyT() {
		return keyT;
	}

	public void setKeyT(String value) {
		keyT = value;
	}

	private String keyY;

	public String getKeyY() {
		return keyY;
	}

	public void setKeyY(String value) {
		keyY = value;
	}

	private String keyU;

	public String getKeyU() {
		return keyU;
	}

	public void setKeyU(String value) {
		keyU = value;
	}

	private String keyI;

	public String getKeyI() {
		return keyI;
	}

	public void setKeyI(String value) {
		keyI = value;
	}

	private String keyO;

	public String getKeyO() {
		return keyO;
	}

	public void setKeyO(String value) {
		keyO = value;
	}

	private String keyP;

	public String getKeyP() {
		return keyP;
	}

	public void setKeyP(String value) {
		keyP = value;
	}

	private String backslashKey;

	public String getBackslashKey() {
		return backslashKey;
	}

	public void setBackslashKey(String value) {
		backslashKey = value;
	}

	private String keyA;

	public String getKeyA() {
		return keyA;
	}

	public void setKeyA(String value) {
		keyA = value;
	}

	private String keyS;

	public String getKeyS() {
		return keyS;
	}

	public void setKeyS(String value) {
		keyS = value;
	}

	private String keyD;

	public String getKeyD() {
		return keyD;
	}

	public void setKeyD(String value) {
		keyD = value;
	}

	private String keyF;

	public String getKeyF() {
		return keyF;
	}

	public void setKeyF(String value) {
		keyF = value;
	}

	private String keyG;

	public String getKeyG() {
		return keyG;
	}

	public void setKeyG(String value) {
		keyG = value;
	}

	private String keyH;

	public String getKeyH() {
		return keyH;
	}

	public void setKeyH(String value) {
		keyH = value;
	}

	private String keyJ;

	public String getKeyJ() {
		return keyJ;
	}

	public void setKeyJ(String value) {
		keyJ = value;
	}

	private String keyK;

	public String getKeyK() {
		return keyK;
	}

	public void setKeyK(String value) {
		keyK = value;
	}

	private String keyL;

	public String getKeyL() {
		return keyL;
	}

	public void setKeyL(String value) {
		keyL = value;
	}

	private String delKey;

	public String getDelKey() {
		return delKey;
	}

	public void setDelKey(String value) {
		delKey = value;
	}

	private String keyZ;

	public String getKeyZ() {
		return keyZ;
	}

	public void setKeyZ(String value) {
		keyZ = value;
	}

	private String keyX;

	public String getKeyX() {
		return keyX;
	}

	public void setKeyX(String value) {
		keyX = value;
	}

	private String keyC;

	public String getKeyC() {
		return keyC;
	}

	public void setKeyC(String value) {
		keyC = value;
	}

	private String keyV;

	public String getKeyV() {
		return keyV;
	}

	public void setKeyV(String value) {
		keyV = value;
	}

	private String keyB;

	public String getKeyB() {
		return keyB;
	}

	public void setKeyB(String value) {
		keyB = value;
	}

	private String keyN;

	public String getKeyN() {
		return keyN;
	}

	public void setKeyN(String value) {
		keyN = value;
	}

	private String keyM;

	public String getKeyM() {
		return keyM;
	}

	public void setKeyM(String value) {
		keyM = value;
	}

	private String softRightKey;

	public String getSoftRightKey() {
		return softRightKey;
	}

	public void setSoftRightKey(String value) {
		softRightKey = value;
	}

	private String searchKey;

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String value) {
		searchKey = value;
	}

	private String poundKey;

	public String getPoundKey() {
		return poundKey;
	}

	public void setPoundKey(String value) {
		poundKey = value;
	}

	private String starKey;

	public String getStarKey() {
		return starKey;
	}

	public void setStarKey(String value) {
		starKey = value;
	}

	private String leftBracketKey;

	public String getLeftBracketKey() {
		return leftBracketKey;
	}

	public void setLeftBracketKey(String value) {
		leftBracketKey = value;
	}

	private String rightBracketKey;

	public String getRightBracketKey() {
		return rightBracketKey;
	}

	public void setRightBracketKey(String value) {
		rightBracketKey = value;
	}

	private String semicolonKey;

	public String getSemicolonKey() {
		return semicolonKey;
	}

	public void setSemicolonKey(String value) {
		semicolonKey = value;
	}

	private String apostropheKey;

	public String getApostropheKey() {
		return apostropheKey;
	}

	public void setApostropheKey(String value) {
		apostropheKey = value;
	}

	private String commaKey;

	public String getCommaKey() {
		return commaKey;
	}

	public void setCommaKey(String value) {
		commaKey = value;
	}

	private String periodKey;

	public String getPeriodKey() {
		return periodKey;
	}

	public void setPeriodKey(String value) {
		periodKey = value;
	}

	private String slashKey;

	public String getSlashKey() {
		return slashKey;
	}

	public void setSlashKey(String value) {
		slashKey = value;
	}

	private String enterKey;

	public String getEnterKey() {
		return enterKey;
	}

	public void setEnterKey(String value) {
		enterKey = value;
	}

	private String altLeftKey;

	public String getAltLeftKey() {
		return altLeftKey;
	}

	public void setAltLeftKey(String value) {
		altLeftKey = value;
	}

	private String altRightKey;

	public String getAltRightKey() {
		return altRightKey;
	}

	public void setAltRightKey(String value) {
		altRightKey = value;
	}

	private String shiftLeftKey;

	public String getShiftLeftKey() {
		return shiftLeftKey;
	}

	public void setShiftLeftKey(String value) {
		shiftLeftKey = value;
	}

	private String shiftRightKey;

	public String getShiftRightKey() {
		return shiftRightKey;
	}

	public void setShiftRightKey(String value) {
		shiftRightKey = value;
	}

	private String tabKey;

	public String getTabKey() {
		return tabKey;
	}

	public void setTabKey(String value) {
		tabKey = value;
	}

	private String spaceKey;

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String value) {
		spaceKey = value;
	}

	private String explorerKey;

	public String getExplorerKey() {
		return explorerKey;
	}

	public void setExplorerKey(String value) {
		explorerKey = value;
	}

	private String envelopeKey;

	public String getEnvelopeKey() {
		return envelopeKey;
	}

	public void setEnvelopeKey(String value) {
		envelopeKey = value;
	}

	private String minusKey;

	public String getMinusKey() {
		return minusKey;
	}

	public void setMinusKey(String value) {
		minusKey = value;
	}

	private String equalsKey;

	public String getEqualsKey() {
		return equalsKey;
	}

	public void setEqualsKey(String value) {
		equalsKey = value;
	}

	private String atKey;

	public String getAtKey() {
		return atKey;
	}

	public void setAtKey(String value) {
		atKey = value;
	}

	private String modeChangeKey;

	public String getModeChangeKey() {
		return modeChangeKey;
	}

	public void setModeChangeKey(String value) {
		modeChangeKey = value;
	}

	private String lockKey;

	public String getLockKey() {
		return lockKey;
	}

	public void setLockKey(String value) {
		lockKey = value;
	}

	private String browseKey;

	public String getBrowseKey() {
		return browseKey;
	}

	public void setBrowseKey(String value) {
		browseKey = value;
	}

	private String backKey;

	public String getBackKey() {
		return backKey;
	}

	public void setBackKey(String value) {
		backKey = value;
	}
}
