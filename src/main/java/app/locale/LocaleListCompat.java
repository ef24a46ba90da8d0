package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps a platform LocaleList from API 24 onward, or a fallback list below that.
 */
public final class LocaleListCompat {

    public static final LocaleListCompat EMPTY;
    public final LocaleListImpl impl;

    static {
        // Built from zero locales during class initialisation.
        EMPTY = forLocales();
    }

    public LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList list = new LocaleList(locales);
            return new LocaleListCompat(new PlatformLocaleList(list));
        } else {
            return new LocaleListCompat(new PreApiLocaleList(locales));
        }
    }

    public static LocaleListCompat forLanguageTags(String languageTags) {
        if (languageTags != null && !languageTags.isEmpty()) {
            // Limit -1 keeps trailing empty strings, so "en," yields two tags, the second one
            // empty.
            String[] tags = languageTags.split(",", -1);
            int length = tags.length;
            Locale[] localeArray = new Locale[length];

            for(int index = 0; index < length; ++index) {
                localeArray[index] = Locale.forLanguageTag(tags[index]);
            }

            return forLocales(localeArray);
        } else {
            // Null or empty input returns the shared EMPTY instance.
            return EMPTY;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LocaleListCompat) {
            LocaleListImpl other = ((LocaleListCompat) o).impl;
            // Equality, hashing and text all delegate to impl.
            return this.impl.equals(other);
        }
        else return false;
    }

    @Override
    public final int hashCode() {
        return this.impl.hashCode();
    }

    @Override
    public final String toString() {
        return this.impl.toString();
    }
}
