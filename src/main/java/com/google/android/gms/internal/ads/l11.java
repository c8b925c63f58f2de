/*
 * Supplies whatever the wrapped h11's c() call returns, both from a() and from zzb().
 */
package com.google.android.gms.internal.ads;

public final class l11 implements l24 {
    private final h11 a;

    public l11(h11 source) {
        this.a = source;
    }

    public final z01 a() {
        return this.a.c();
    }

    @Override
    public final Object zzb() {
        return this.a.c();
    }
}
