/*
 * Shared stateless instance that passes ah2.d(11, null, null) to the h0 of the given q11.
 */
package com.google.android.gms.internal.ads;

final class l11 implements e61 {
    static final e61 a = new l11();

    private l11() {
    }

    @Override
    public final void a(Object o) {
        ((q11) o).h0(ah2.d(11, null, null));
    }
}
