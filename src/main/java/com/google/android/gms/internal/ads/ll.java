/*
 * Forwards callbacks to an optional listener: T3 converts its parcel with c() first, m1 wraps its
 * result in an ml carrying the stored string, and A ignores its code. With a null listener every
 * call does nothing.
 */
package com.google.android.gms.internal.ads;

public final class ll extends sl {
    private final j1.a_2.a_3 a;
    private final String b;

    public ll(j1.a_2.a_3 listener, String adUnitId) {
        this.a = listener;
        this.b = adUnitId;
    }

    @Override
    public final void T3(o1.z2_2 parcel) {
        if (this.a != null) {
            h1.l_2 converted = parcel.c();
            this.a.a(converted);
        }

    }

    @Override
    public final void m1(ql result) {
        if (this.a != null) {
            ml wrapped = new ml(result, this.b);
            this.a.b(wrapped);
        }

    }

    @Override
    public final void A(int code) {
    }
}
