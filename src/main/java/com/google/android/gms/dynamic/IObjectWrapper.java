/*
 * Binder interface for wrapped objects. Stub.asInterface returns the local object when the binder
 * lives in the same process and otherwise wraps the binder in a Proxy.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseStub;

/**
 * Interface for a dynamic wrapper object.
 */
public interface IObjectWrapper extends IInterface {

    /**
     * Local binder stub for the interface.
     */
    public class Stub extends BaseStub implements IObjectWrapper {

        public Stub() {
            // Registering this stub under the descriptor is what lets queryLocalInterface find it
            // for in-process callers.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Casts an IBinder to an IObjectWrapper.
         */
        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result here means the object is in the same process, so it can be used
            // directly without IPC.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (localInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) localInterface;
            }
            return new Proxy(binder);
        }
    }
}
