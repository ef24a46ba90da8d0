package display;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

import services.AccessibilityProvider;

public final class DisplayServiceLocator {
    public final Method getServiceMethod;
    public AccessibilityProvider displayService; // android.hardware.display.IDisplayManager

    public DisplayServiceLocator() throws ClassNotFoundException, NoSuchMethodException {
        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
        getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
    }

    public final AccessibilityProvider getDisplayService() {
        if (displayService == null) {
            IInterface manager;
            try {
                IBinder binder = (IBinder) getServiceMethod.invoke(null, "display");
                Class<?> stubClass = Class.forName("android.hardware.display.IDisplayManager$Stub");
                Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
                manager = (IInterface) asInterface.invoke(null, binder);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            displayService = new AccessibilityProvider(manager, 21);
        }
        return displayService;
    }
}
