package com.google.android.material.textfield;

/**
 * State of the headset-recognition tone: the bytes written per loop, the wave period in samples,
 * the AudioTrack and the sample buffer (byte[]).
 */
public final class ToneTrack {
    public int bytesPerWrite;
    public int periodSamples;
    public Object audioTrack;
    public Object samples;
}
