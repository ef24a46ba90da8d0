package com.lornevan.totalcontrol.aidl;

import android.app.Service;

/**
 * The binder that SigmaInputIMEAIDLService hands to every client, tied to the service.
 */
public class IMEStub extends IMEInterface {

    public final Service service;

    public IMEStub(Service service) {
        this.service = service;
    }
}
