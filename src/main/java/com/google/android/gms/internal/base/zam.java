/*
 * Creates one zal at class load, keeps it in a volatile field and hands it out from zacv.
 */
package com.google.android.gms.internal.base;

import e.c.a.b.g.b.f_2;

public final class zam {
    private static final zal zarp = new f_2(null);
    private static volatile zal zarq = zarp;

    public static zal zacv() {
        return zarq;
    }
}
