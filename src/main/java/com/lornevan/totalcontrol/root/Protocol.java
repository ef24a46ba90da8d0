package com.lornevan.totalcontrol.root;

/** Header constants of the native process's replies: magic "RCMS" and version 1. */
public class Protocol {
	public static final int MAGIC = 0x52434D53;
	public static final short VERSION = 1;
}
