package com.lornevan.uiautomator.bootstrap;

/**
 * A pending request that names its owner in target; ActivityLifecycleListener serves a pending
 * input-method request (target is the ControlSocket) when an activity starts.
 */
public class InputMethodRequest {
    public Object target;
}
