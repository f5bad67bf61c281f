/*
 * Looks up the binder once in the constructor and keeps both the service proxy and its
 * setFlashlightEnabled method, so each enable call is a single reflective invoke.
 */
package media.mixer.app.callernametalker.AppContent.Utilutes;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Switches the flashlight of Motorola phones before Android M through the phone's hidden
 * "hardware" service (android.os.IHardwareService), reached by reflection. The constructor throws
 * when the phone has no such service.
 */
public class DroidLED {

    private Object service;
    private Method setFlashlightEnabled;

    public DroidLED() throws Exception {
        Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "hardware");
        if (binder == null) {
            throw new Exception("The hardware service is not available");
        }
        service = Class.forName("android.os.IHardwareService$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        // The method is looked up on the proxy's runtime class, so a service without it fails here
        // with NoSuchMethodException rather than later in enable.
        setFlashlightEnabled = service.getClass().getMethod("setFlashlightEnabled", boolean.class);
    }

    public void enable(boolean on) throws Exception {
        setFlashlightEnabled.invoke(service, on);
    }
}
