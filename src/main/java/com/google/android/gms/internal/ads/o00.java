/*
 * Parcelable record of three ints and a string, written one field at a time under numbered ids
 * through i2.c_2.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

public final class o00 extends i2.a_2 {
    public static final Parcelable.Creator<o00> CREATOR = new p00();
    public final int b;

    public final String c;

    public final int d;

    public final int a;

    public o00(int version, int code, String message, int status) {
        this.a = version;
        this.b = code;
        this.c = message;
        this.d = status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value from a() is handed to b() after the last field, so every field write must stay
        // between those two calls. Field a uses id 1000, while b, c and d use ids 1 to 3.
        int header = i2.c_2.a(parcel);
        i2.c_2.h(parcel, 1, this.b);
        i2.c_2.m(parcel, 2, this.c, false);
        i2.c_2.h(parcel, 3, this.d);
        i2.c_2.h(parcel, 1000, this.a);
        i2.c_2.b(parcel, header);
    }
}
