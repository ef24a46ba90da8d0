package com.lornevan.uiautomator.bootstrap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//主Socket连接校验handler
public final class ConnectionHandler extends Handler {
    /**
     * The server whose verificationPass flag is checked when message 1 arrives.
     */
    public final SocketServer server;

    public ConnectionHandler(SocketServer server, Looper looper) {
        super(looper);
        this.server = server;
    }

    /**
     * Only what 1 is handled. The pending channel is closed unless verificationPass was set before
     * this message ran.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                // close the connection if it has not passed verification
                if(!server.verificationPass) {
                    Logger.error("### illegal connection request and close it.");
                    SocketServer.closeTmpSocketChannelOf(server);
                }
        }
    }
}
