// Stand-in for Cling 2.x org.fourthline.cling.android.AndroidUpnpServiceImpl (not served on Maven):
// an Android Service that runs a jupnp UPnP stack (org.jupnp, served) while it is created and hands
// out an AndroidUpnpService binder.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {

    private static final String TAG = AndroidUpnpServiceImpl.class.getName();

    protected UpnpService upnpService;
    protected Binder binder = new Binder();
    private WifiManager.MulticastLock multicastLock;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // SSDP answers arrive by multicast, which Android drops unless a lock is held.
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No multicast lock", e);
        }
        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
    }

    /** As in Cling: subclasses may run the stack with another configuration. */
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return new Registry(upnpService.getRegistry());
        }

        @Override
        public ControlPoint getControlPoint() {
            return new ControlPoint(upnpService.getControlPoint());
        }
    }
}
