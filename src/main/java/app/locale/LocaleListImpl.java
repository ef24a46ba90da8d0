package app.locale;

import java.util.Locale;

/** What LocaleListCompat delegates to: a platform LocaleList (API 24+) or PreApiLocaleList below. */
public interface LocaleListImpl {
    Locale get(int index);

    Object getLocaleList();

    boolean isEmpty();

    int size();

    String getLanguageTags();
}
