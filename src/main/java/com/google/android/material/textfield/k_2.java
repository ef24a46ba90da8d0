package com.google.android.material.textfield;

/**
 * State of the headset-recognition tone: a the bytes written per loop, b the wave period in
 * samples, c the AudioTrack, d the sample buffer (byte[]).
 */
public final class k_2 {
    public int a;
    public int b;
    public Object c;
    public Object d;
}
