package com.lornevan.totalcontrol.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The binder side of the IME's AIDL interface, under its descriptor. The interface's calls are not
 * in the program; a client can bind and find the interface by its descriptor.
 */
public abstract class IMEInterface extends Binder implements IInterface {

    public static final String DESCRIPTOR = "com.lornevan.totalcontrol.aidl.IMEInterface";

    public IMEInterface() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
