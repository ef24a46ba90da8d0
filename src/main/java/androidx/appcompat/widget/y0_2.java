package androidx.appcompat.widget;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The typed startForeground calls of Q and later.
 */
public class y0_2 {

    /** The connected-device foreground of USBService (notification 15). */
    public static void w(Service service, Notification notification) {
        service.startForeground(15, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /** The media-projection foreground of the casting service (notification 18). */
    public static void x(Service service, Notification notification) {
        service.startForeground(18, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
