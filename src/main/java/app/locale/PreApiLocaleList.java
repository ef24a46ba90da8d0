package app.locale;

import java.util.Arrays;
import java.util.Locale;

/** The locale list below API 24, where android.os.LocaleList does not exist. */
public final class PreApiLocaleList implements LocaleListImpl {
    public final Locale[] locales;

    public PreApiLocaleList(Locale[] locales) {
        this.locales = locales;
    }

    @Override
    public final Locale get(int index) {
        return index >= 0 && index < locales.length ? locales[index] : null;
    }

    @Override
    public final Object getLocaleList() {
        return null;
    }

    @Override
    public final boolean isEmpty() {
        return locales.length == 0;
    }

    @Override
    public final int size() {
        return locales.length;
    }

    @Override
    public final String getLanguageTags() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < locales.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(locales[i].toLanguageTag());
        }
        return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof PreApiLocaleList && Arrays.equals(locales, ((PreApiLocaleList) o).locales);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(locales);
    }

    @Override
    public final String toString() {
        return Arrays.toString(locales);
    }
}
