/*
 * Binder that also declares itself an IInterface, but both overrides throw NoSuchMethodError.
 * Asking it for its binder or delivering any transaction to it therefore fails.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import e.c.a.b.g.a.a;

public class zzb extends Binder implements IInterface {
    private static a zzc;

    @Override
    public IBinder asBinder() {
        throw new NoSuchMethodError();
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw new NoSuchMethodError();
    }
}
