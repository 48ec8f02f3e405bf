/*
 * Client-side wrapper that Stub.asInterface creates for binders from another process, tagged with
 * the same descriptor.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.BaseProxy;

public final class Proxy extends BaseProxy implements IObjectWrapper {

    Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
