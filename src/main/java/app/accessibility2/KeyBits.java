/*
 * Tracks a set of named bits in one int. Each short key in the static table gives a bit position,
 * isSet tests that bit, unset clears it, and reset sets every bit and then clears the keys PP, BP,
 * DO, BF and AL. Unknown keys record a message in lastError and leave the bits unchanged.
 */
package app.accessibility2;

import java.util.HashMap;

public final class KeyBits {
    public static KeyBits instance;
    public String lastError;
    public static final HashMap keyBits;
    public int bits;
    static {
        new HashMap();
        keyBits = new HashMap();
        KeyBits.keyBits.put("B", 1);
        KeyBits.keyBits.put("C", 2);
        KeyBits.keyBits.put("CC", 3);
        KeyBits.keyBits.put("D", 4);
        KeyBits.keyBits.put("IT", 5);
        KeyBits.keyBits.put("P", 6);
        KeyBits.keyBits.put("R", 7);
        KeyBits.keyBits.put("T", 8);
        KeyBits.keyBits.put("DO", 9);
        KeyBits.keyBits.put("PP", 10);
        KeyBits.keyBits.put("BP", 11);
        KeyBits.keyBits.put("RI", 13);
        KeyBits.keyBits.put("BF", 14);
        KeyBits.keyBits.put("AL", 15);
        KeyBits.keyBits.put("WL", 16);
    }
    public final boolean isSet(final String s) {
        if (!KeyBits.keyBits.containsKey(s)) {
            this.lastError = "Cannot find the key for \"" + s + "\"";
            return false;
        }
        // Example: "C" maps to 2, so the mask is 1 << 2 = 4; shift binds tighter than &.
        return (1 << (int)KeyBits.keyBits.get(s) & this.bits) != 0x0;
    }
    public final void unset(final String s) {
        if (!KeyBits.keyBits.containsKey(s)) {
            this.lastError = "Cannot find the key for \"" + s + "\"";
            return;
        }
        this.bits &= ~(1 << (int)KeyBits.keyBits.get(s));
    }
    public final void reset() {
        // After reset, bits 9, 10, 11, 14 and 15 are clear and all others are set, so isSet("B")
        // is true and isSet("PP") is false.
        this.bits = -1;
        this.unset("PP");
        this.unset("BP");
        this.unset("DO");
        this.unset("BF");
        this.unset("AL");
    }
}
