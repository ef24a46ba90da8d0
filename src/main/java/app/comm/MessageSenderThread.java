package app.comm;

import android.util.Log;

import app.config.WorkerThread;
import app.model.Packet;

import java.io.IOException;

import app.config.RuntimeConfig;

public final class MessageSenderThread extends Thread {
	public final int mode;
	public final ControlSocket owner;
	
	public MessageSenderThread(ControlSocket socket, int type) {
		mode = type;
    	owner = socket;
    	switch (mode) {
	    	case 1 : // message sender runs as a named daemon thread
	    		setName("sendMsgThread");
	    		setDaemon(true);
    	}
	}
	
	@Override
	public final void run() {
		switch (mode) {
	    	case 0 :
	    		new WorkerThread(owner.application, 0).run();
	    		break;
	    	default : // send queued messages to the mobile
	    		ControlSocket controlSocket = owner;
	    		Log.i("ControlSocketOnJava", "Begin to send msg to mobile.");
	    		while (true) {
	    			Packet source = null;
	            	try {
	            		source = controlSocket.sendQueue.take();
	            		controlSocket.sendCommand(source);
        			} catch (IOException ex) {
        				if (RuntimeConfig.debugEnabled) {
        					Log.e("ControlSocketOnJava", "sendMsg " + source, ex);
        				}
	                } catch (InterruptedException e) {
	                	Log.e("ControlSocketOnJava", "sendMsg " + source, e);
	                }
	            }
		}
	}
}
