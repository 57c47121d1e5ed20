/*
 * Fetches an id string and a tracking-limited flag from a service in another package over a raw
 * binder. fetchIdInfo binds, blocks in BinderWaiter for up to 10 seconds until the connection
 * callback hands over the binder, then makes two synchronous transactions through IdServiceProxy
 * and unbinds. Any failure, including a timeout, ends in the same IOException.
 */
package com.zaltavik.analysis.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaltavik.analysis.strings.StringConstants;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DeviceIdFetcher {
    public static IdResult fetchIdInfo(Context context) throws IOException {
        // Connection callbacks arrive on the main thread, so waiting here for the binder could
        // never succeed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // The lookup result is discarded and a missing package is swallowed, so this never stops
        // the fetch.
        try {
            context.getPackageManager().getPackageInfo(StringConstants.PROBE_PACKAGE, 0);
        } catch (Exception e) {
            // ignored
        }
        try {
            final BinderWaiter waiter = new BinderWaiter();
            Intent intent = new Intent(StringConstants.BIND_ACTION);
            intent.setPackage(StringConstants.SERVICE_PACKAGE);
            // False when no matching service can be bound, which skips straight to the IOException
            // without an unbind.
            boolean worked = context.bindService(intent, waiter, Context.BIND_AUTO_CREATE);
            if (worked) {
                try {
                    // getBinder yields null after a timeout; the first transact then throws, and
                    // that is caught below.
                    IdServiceProxy proxy = new IdServiceProxy(waiter.getBinder());
                    return new IdResult(proxy.getId(), proxy.isTrackingLimited(true));
                } catch (Throwable t) {
                    // ignored, falls through to the IOException below
                } finally {
                    // Unbinds whenever the bind succeeded, on success or failure, so the
                    // connection is not left open.
                    context.unbindService(waiter);
                }
            }
        } catch (Throwable t) {
            // ignored, falls through to the IOException below
        }
        throw new IOException(StringConstants.NOT_AVAILABLE_MESSAGE);
    }

    /**
     * Holds the id and the tracking flag returned by the service.
     */
    public static final class IdResult {
        private final String id;
        private final boolean trackingLimited;

        IdResult(String id, boolean trackingLimited) {
            this.id = id;
            this.trackingLimited = trackingLimited;
        }

        public String getId() {
            return id;
        }

        public boolean isTrackingLimited() {
            return trackingLimited;
        }
    }

    private static final class BinderWaiter implements ServiceConnection {
        /**
         * Guards getBinder so the single queued binder is taken at most once.
         */
        boolean consumed = false;
        /**
         * Capacity one: the connection callback puts the binder here and getBinder polls it out.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

        /**
         * One-shot: a second call throws IllegalStateException. Waits up to 10 s for a binder, and
         * gives null when none arrives.
         */
        public IBinder getBinder() throws InterruptedException {
            if (consumed) {
                throw new IllegalStateException();
            }
            consumed = true;
            return binderQueue.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                binderQueue.put(iBinder);
            } catch (InterruptedException e) {
                // ignored
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // ignore
        }
    }

    private static final class IdServiceProxy implements IInterface {

        private IBinder binder;

        public IdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(StringConstants.INTERFACE_DESCRIPTOR);
                // Transaction code 1 with flags 0 is a blocking call that fills reply.
                binder.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the result is
                // read.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isTrackingLimited(boolean trackingLimited) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(StringConstants.INTERFACE_DESCRIPTOR);
                // The flag is sent as an int, 1 for true and 0 for false; any nonzero reply reads
                // back as true.
                data.writeInt(trackingLimited ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
