package com.lornevan.uiautomator.bootstrap;

import app.accessibility2.CommandRequest;

/** A command the command server dispatches by its "cmd" name. */
public abstract class BaseCommand {
    public abstract CommandResponse execute(CommandRequest request);
}
