package app.locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * The constructor casts its argument to LocaleList, so any other type throws ClassCastException.
 */
public final class PlatformLocaleList implements LocaleListImpl {


    public final LocaleList list;

    public PlatformLocaleList(Object localeList) {
        this.list = (LocaleList) localeList;
    }

    public final boolean equals(Object o) {
        // o must implement LocaleListImpl; the comparison uses its underlying list object.
        Object other = ((LocaleListImpl)o).getLocaleList();
        return this.list.equals(other);
    }

    public final Locale get(int index) {
        return this.list.get(index);
    }

    public final Object getLocaleList() {
        return this.list;
    }

    public final int hashCode() {
        return this.list.hashCode();
    }

    public final boolean isEmpty() {
        return this.list.isEmpty();
    }

    @Override
    public final int size() {
        return this.list.size();
    }

    public final String toString() {
        return this.list.toString();
    }

    @Override
    public final String getLanguageTags() {
        // Produces comma-separated tags, the form that forLanguageTags splits.
        return this.list.toLanguageTags();
    }
}
