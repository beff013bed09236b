// Stand-in for the GCM client (com.google.android.gms.gcm), written for this project: the service
// that receives push messages. With no platform push service here, deliver() hands a message to
// it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts a new instance of the service on the context, gives it the message and stops it. */
    public static void deliver(Context context, Class<? extends GcmListenerService> serviceClass, String from, Bundle data) {
        GcmListenerService service;
        try {
            service = serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(serviceClass + " cannot be made", e);
        }
        service.attachBaseContext(context);
        service.onCreate();
        service.onMessageReceived(from, data);
        service.onDestroy();
    }
}
