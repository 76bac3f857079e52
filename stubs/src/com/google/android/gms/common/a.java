// Stand-in for Google Play services (com.google.android.gms.common): the availability check, under the
// one-letter name the app calls (a.a().b(context)).
package com.google.android.gms.common;

import android.content.Context;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /** The stand-in map and location services are always present. */
    public int b(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
