package app.input;

import android.content.Context;

import androidx.emoji2.text.AppContextHolder;

public final class EmojiHolder {
    public static final EmojiHolder INSTANCE = new EmojiHolder();
    public AppContextHolder appContextHolder = null;

    public static AppContextHolder getAppContextHolder(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.appContextHolder == null) {
                Context appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                INSTANCE.appContextHolder = new AppContextHolder(appContext, 2);
            }
            return INSTANCE.appContextHolder;
        }
    }
}
