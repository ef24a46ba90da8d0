package com.lornevan.totalcontrol.root;

/** Settings of the rooted (config editor) part: the editor's password, none by default. */
public class RootSettings {
	public static String configPassword;
}
