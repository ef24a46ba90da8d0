package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Play Billing's bundled ImmutableList: j copies a list into an unmodifiable one. */
public final class t_2 {

    private t_2() {
    }

    public static List j(List list) {
        return Collections.unmodifiableList(new ArrayList(list));
    }
}
