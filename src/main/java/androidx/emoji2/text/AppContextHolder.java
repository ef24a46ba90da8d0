package androidx.emoji2.text;

import android.content.Context;

/**
 * The application context kept by EmojiHolder; its PackageManager answers package-state checks
 * (ConnectionTracker: is the target package stopped).
 */
public final class AppContextHolder {
    public final Context context;
    public final int kind;

    public AppContextHolder(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }
}
