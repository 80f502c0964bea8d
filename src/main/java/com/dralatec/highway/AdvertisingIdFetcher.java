/*
 * Gets the advertising id by talking to the Play services binder directly. The steps run in a
 * fixed order: check the package exists, refuse the main thread, bind, wait up to 10 seconds for
 * the binder, make one transaction and read back a string. The service is always unbound before
 * the method returns or throws.
 */
package com.dralatec.highway;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services without its client library: binds to the
 * advertising-id service and asks for the id over the binder. Blocks, so it must not run on the
 * main thread.
 */
public class AdvertisingIdFetcher {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Holds only the id string read from the reply.
     */
    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AdInfo fetch(Context context) throws Exception {
        // Throws NameNotFoundException when Play services is not installed.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // Checked after the package lookup. ServiceConnection callbacks are delivered on the main
        // thread, so blocking that thread in poll would mean the binder could never arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        // Capacity 1 with offer means a second onServiceConnected, after a reconnect, is dropped
        // instead of blocking the main-thread callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage(GMS_PACKAGE);
        // A false return means the service could not be found or bound; no wait is started.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }

        try {
            // Returns null after 10 seconds without a connection, which becomes the IOException
            // below.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Timed out waiting for the advertising id service");
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the string is
                // read.
                reply.readException();
                return new AdInfo(reply.readString());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Runs after a timeout or a failed transaction too, so a successful bind is always
            // released.
            context.unbindService(connection);
        }
    }
}
