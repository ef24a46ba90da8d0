package app.input;

import android.content.Context;

import androidx.emoji2.text.o_2;

public final class EmojiHolder {
    public static final EmojiHolder INSTANCE = new EmojiHolder();
    public o_2 emojiCompat = null;

    public static o_2 getEmojiCompat(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.emojiCompat == null) {
                Context appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                INSTANCE.emojiCompat = new o_2(appContext, 2);
            }
            return INSTANCE.emojiCompat;
        }
    }
}
