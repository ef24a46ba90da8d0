package app.comm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.model.Packet;

import com.lornevan.totalcontrol.R;

public final class PermissionNoticeTask implements Runnable {
	public final int mode;
	public final ControlSocket owner;
	
	public PermissionNoticeTask(ControlSocket socket, int type) {
		mode = type;
    	owner = socket;
	}
	
	@Override
	public final void run() {
		switch (mode) {
	    	case 0 : // close the Mobile Server control socket
	    		try {
	    			owner.mobileServerThread.sendMessage(new Packet(null, 2009, 0));
	    			Log.i("CommunicationWithMobileServer", "close Mobile Server control socket.");
	    		} catch (Exception e) {
	    			Log.e("ControlSocketOnJava", "close Mobile Server control socket", e);
	    		}
	    		break;
	    	case 1 : // all-files access permission notice
	    		Context context = owner.application;
	    		int toastLength = Toast.LENGTH_LONG;
	    		Toast.makeText(context, context.getString(R.string.manage_files_access_Permission_toast), toastLength).show();
	    		break;
	    	default : // permission file lacks MANAGE_EXTERNAL_STORAGE
	    		Toast.makeText(owner.application, "permission file has not 'android.permission.MANAGE_EXTERNAL_STORAGE' attribute.", Toast.LENGTH_LONG).show();
		}
	}
}
