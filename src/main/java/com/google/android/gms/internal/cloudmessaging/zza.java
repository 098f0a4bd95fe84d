/*
 * Creates one zzb at class load, stores it in a volatile field and returns it from zza.
 */
package com.google.android.gms.internal.cloudmessaging;

import e.c.a.b.g.c.a;

public final class zza {
    private static final zzb zza = new a(null);
    private static volatile zzb zzb = zza;

    public static zzb zza() {
        return zzb;
    }
}
