package com.lornevan.totalcontrol;

import org.junit.BeforeClass;

import com.lornevan.totalcontrol.bootstrap.Bootstrap;

/** The same peer, served in instrumentation mode: the start runs Bootstrap as "am instrument -e class" does. */
public class StartInstrumentTest extends StartScriptTest {

    @BeforeClass
    public static void instrument() {
        System.setProperty("start.instrument", Bootstrap.class.getName());
    }
}
